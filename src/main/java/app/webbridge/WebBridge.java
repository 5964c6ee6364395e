/*
 * Declares the native actions a web page host can request: opening contacts, reporting status,
 * sharing, picking gallery files, video calls, permission checks, clipboard copy, camera and
 * opening files.
 */
package app.webbridge;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import java.io.IOException;

public interface WebBridge {
    void openContactActivity();

    void reportLatestStatus(int status, String errorMessage);

    void shareText(String text);

    /**
     * The callback's Uri array type matches what a WebView file chooser expects.
     */
    void getFileFromGallery(ValueCallback<Uri[]> callback);

    /**
     * Callers must catch or propagate the declared IOException.
     */
    void shareImage(String finalDownloadedImagePath, String message) throws IOException;

    void makeVideoCall(String emergencyCallNumber, String emergencyCallName);

    void checkForLocationPermission();

    void checkForOtherPermissions(PermissionRequest request);

    void copyTextToClipboard(String text);

    void openCamera(String apiKey, String url);

    /**
     * The caller supplies both error messages as text.
     */
    void openFile(String targetFilePath, String text, String openFileIntentError, String noFileApplicationToOpenFileErrorMessage);
}
