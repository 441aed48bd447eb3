// Stand-in for UploadNotificationConfig of gotev's android-upload-service (net.gotev:uploadservice),
// which isn't available here in a version matching the app's calls. It only marks that the caller
// asked for an upload notification; the stand-in MultipartUploadRequest keeps it and shows none.
package net.gotev.uploadservice;

public class UploadNotificationConfig {
    public UploadNotificationConfig() {
    }
}
