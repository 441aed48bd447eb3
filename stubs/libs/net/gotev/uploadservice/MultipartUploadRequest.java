// Stand-in for MultipartUploadRequest of gotev's android-upload-service (net.gotev:uploadservice),
// which isn't available here in a version matching the app's calls. startUpload() sends a real
// multipart/form-data POST with java.net.HttpURLConnection on a background thread (headers, text
// parameters, file parts), retrying up to maxRetries times on IOException, and then tells the
// delegate on the main thread: onCompleted for a 2xx reply, onError otherwise. No notification is
// shown.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private static final String NEW_LINE = "\r\n";

    private final URL url;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private Charset charset = StandardCharsets.US_ASCII;
    private int maxRetries = 0;
    private UploadNotificationConfig notificationConfig;
    private UploadStatusDelegate delegate;

    /**
     * The context is ignored in this stub, unlike the library, which uses it to start its upload
     * service.
     */
    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        url = new URL(serverUrl);
        if (!url.getProtocol().startsWith("http")) {
            throw new MalformedURLException("Not an http(s) URL: " + serverUrl);
        }
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[] {name, value});
        return this;
    }

    /** Adds the file at path as a part named parameterName; the file must exist now. */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName)
            throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        files.add(new String[] {parameterName, path});
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = Math.max(0, maxRetries);
        return this;
    }

    /** Sends text parameters and part headers in UTF-8 (US-ASCII otherwise). */
    public MultipartUploadRequest setUtf8Charset() {
        charset = StandardCharsets.UTF_8;
        return this;
    }

    /**
     * This stub only keeps the config and never shows a notification, while the library shows the
     * upload's progress in a notification built from it.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /** Starts the upload on a background thread and returns its id. */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        // In this stub the upload runs on a plain thread of this process, unlike the library,
        // which hands it to its background upload service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(uploadId);
            }
        }, "upload-" + uploadId).start();
        return uploadId;
    }

    private void upload(String uploadId) {
        String boundary = "-------UploadBoundary" + System.nanoTime();
        IOException lastError = null;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                send(uploadId, boundary);
                return;
            } catch (IOException e) {
                lastError = e;
            }
        }
        report(new UploadInfo(uploadId, 0, 0), null, lastError);
    }

    private void send(final String uploadId, String boundary) throws IOException {
        // Everything but the file contents is built up front, so the length is known.
        List<byte[]> fileHeads = new ArrayList<>();
        long total = 0;
        ByteArrayOutputStream textParts = new ByteArrayOutputStream();
        for (String[] parameter : parameters) {
            textParts.write(("--" + boundary + NEW_LINE
                    + "Content-Disposition: form-data; name=\"" + parameter[0] + "\"" + NEW_LINE
                    + "Content-Type: text/plain; charset=" + charset.name() + NEW_LINE + NEW_LINE
                    + parameter[1] + NEW_LINE).getBytes(charset));
        }
        total += textParts.size();
        for (String[] file : files) {
            File f = new File(file[1]);
            byte[] head = ("--" + boundary + NEW_LINE
                    + "Content-Disposition: form-data; name=\"" + file[0] + "\"; filename=\""
                    + f.getName() + "\"" + NEW_LINE
                    + "Content-Type: application/octet-stream" + NEW_LINE + NEW_LINE)
                    .getBytes(charset);
            fileHeads.add(head);
            total += head.length + f.length() + NEW_LINE.length();
        }
        byte[] tail = ("--" + boundary + "--" + NEW_LINE).getBytes(charset);
        total += tail.length;

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(total);
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            textParts.writeTo(out);
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                out.write(fileHeads.get(i));
                try (InputStream in = new FileInputStream(files.get(i)[1])) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                out.write(NEW_LINE.getBytes(charset));
            }
            out.write(tail);
            out.close();
            // This stub calls onProgress only once, with all bytes counted, after the whole body
            // is written, whereas the library reports progress again and again while it sends.
            report(new UploadInfo(uploadId, total, total), null, null);

            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            if (body != null) {
                try (InputStream in = body) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bodyBytes.write(buffer, 0, n);
                    }
                }
            }
            ServerResponse response = new ServerResponse(code, bodyBytes.toByteArray());
            UploadInfo info = new UploadInfo(uploadId, total, total);
            if (code >= 200 && code < 300) {
                report(info, response, null);
            } else {
                report(info, null, new IOException("Upload failed with HTTP " + code + ": "
                        + response.getBodyAsString()));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Calls the delegate on the main thread: onError when error is set, else onCompleted when a
     * response is given, else onProgress.
     */
    private void report(final UploadInfo info, final ServerResponse response, final Exception error) {
        final UploadStatusDelegate target = delegate;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    target.onError(info, error);
                } else if (response != null) {
                    target.onCompleted(info, response);
                } else {
                    target.onProgress(info);
                }
            }
        });
    }
}
