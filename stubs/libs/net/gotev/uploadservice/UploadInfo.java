// Stand-in for UploadInfo of gotev's android-upload-service (net.gotev:uploadservice), which isn't
// available here in a version matching the app's calls. It describes one upload made by the
// stand-in MultipartUploadRequest: its id and how many bytes of the request body were sent.
package net.gotev.uploadservice;

public class UploadInfo {
    private final String uploadId;
    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
