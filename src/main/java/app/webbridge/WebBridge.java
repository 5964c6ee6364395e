/*
 * Declares native actions an implementation must provide, including sharing, clipboard, camera,
 * calls, files and permissions, with android.webkit types for file picking and permission
 * requests.
 */
package app.webbridge;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import java.io.IOException;

public interface WebBridge {
    void openContactActivity();

    void reportLatestStatus(int statusCode, String responseBody);

    void shareText(String message);

    void getFileFromGallery(ValueCallback<Uri[]> filePathCallback);

    /**
     * Alone here in throwing IOException, so callers must handle it.
     */
    void shareImage(String imageData, String fileName) throws IOException;

    void makeVideoCall(String sessionId, String agent);

    void checkForLocationPermission();

    void checkForOtherPermissions(PermissionRequest request);

    void copyTextToClipboard(String text);

    void openCamera(String docType, String lang);

    void openFile(String method, String url, String headers, String fileName);
}
