// Stand-in for UploadStatusDelegate of gotev's android-upload-service (net.gotev:uploadservice),
// which isn't available here in a version matching the app's calls (the served 3.3 adds a Context
// argument). The stand-in MultipartUploadRequest calls these on the main thread.
package net.gotev.uploadservice;

public interface UploadStatusDelegate {
    void onProgress(UploadInfo uploadInfo);

    void onError(UploadInfo uploadInfo, Exception exception);

    void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(UploadInfo uploadInfo);
}
