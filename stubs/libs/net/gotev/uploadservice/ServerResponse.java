// Stand-in for ServerResponse of gotev's android-upload-service (net.gotev:uploadservice), which
// isn't available here in a version matching the app's calls. It holds the HTTP status code and
// body the server sent back to the stand-in MultipartUploadRequest.
package net.gotev.uploadservice;

import java.nio.charset.StandardCharsets;

public class ServerResponse {
    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
