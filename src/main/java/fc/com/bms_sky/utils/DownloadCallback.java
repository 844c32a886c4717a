/*
 * Receives a zip download's outcome: a success flag and the folder path or an error message.
 */
package fc.com.bms_sky.utils;

public interface DownloadCallback {

    public void onDownloadZipCompleted(boolean status, String response);
}
