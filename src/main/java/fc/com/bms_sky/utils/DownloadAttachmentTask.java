/*
 * Downloads one file over HTTP on a background thread, sends the WebView cookies stored for
 * sessionUrl, and saves the file under the destFile folder. doInBackground follows at most one
 * redirect itself, picks a file name from Content-Disposition or from the URL, checks that the
 * name stays inside the folder, and streams the body to disk. It records responseStatus and
 * destFilePath in fields, and onPostExecute reads them on the main thread to choose the path or
 * error string it hands to the delegate. Like any AsyncTask, an instance runs only once.
 */
package fc.com.bms_sky.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DownloadAttachmentTask extends AsyncTask<Object, Boolean, Boolean> {

    /**
     * Gets the success flag together with either the saved file's absolute path, "error_404" or
     * "error".
     */
    public interface AsyncResponse {
        void processFinish(Boolean output, String filepath);
    }

    /**
     * onPostExecute calls this without a null check, so it must be set before the task finishes.
     */
    public AsyncResponse delegate = null;
    String url;
    File destFile = null;
    String fileName;
    File destFilePath = null;
    int responseStatus;
    String sessionUrl = null;


    /**
     * destFile is the folder the file goes into, not the file itself. sessionUrl is used only to
     * look up cookies.
     */
    public DownloadAttachmentTask(String sessionUrl, String url, File destFile, AsyncResponse delegate) {
        this.url = url;
        this.destFile = destFile;
        this.sessionUrl = sessionUrl;
        this.delegate = delegate;
    }
    @Override
    protected Boolean doInBackground(Object... params) {

        boolean success = false;
        HttpURLConnection urlConnection = null;

        try {
                // Cookies are taken from the WebView cookie store for sessionUrl, so a download
                // behind a WebView login carries the same session. This is null when there are
                // none.
                String downloadCookies = android.webkit.CookieManager.getInstance().getCookie(sessionUrl);
                Log.e("", "Cookies for the download: " + (downloadCookies != null));

                URL urlFile = new URL(url);
                urlConnection = (HttpURLConnection) urlFile.openConnection();
                // Connect and read each time out after 60 seconds. A timeout is an IOException, so
                // the task returns false.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                // Automatic redirects do not cross between http and https, so a 3xx that is still
                // left is handled by the manual step below.
                urlConnection.setInstanceFollowRedirects(true);
            if (downloadCookies != null && downloadCookies.length() > 0) {
                urlConnection.setRequestProperty("Cookie", downloadCookies);
            }

                urlConnection.connect();
                Log.e("TAG", "status after 1st url: " + urlConnection.getResponseCode());
                // Follow a single redirect manually, keeping the session cookies
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Only 302, 303, 301 and 307 are followed, and only once. If the second URL
                    // redirects again, responseStatus keeps that 3xx and the result is "error".
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                            || urlConnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
                            || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                            || urlConnection.getResponseCode() == 307) {

                        String location = urlConnection.getHeaderField("Location");
                        // A missing or relative Location makes new URL throw
                        // MalformedURLException, which is an IOException, so the task returns
                        // false.
                        URL secondURL = new URL(location);
                        Log.e("TAG", "set secondURL : " + secondURL);

                        // The first connection is released before the second is opened, and the
                        // cookies are sent again because the new connection starts without them.
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) secondURL.openConnection();
                        urlConnection.setConnectTimeout(60000);
                        urlConnection.setReadTimeout(60000);
                        if (downloadCookies != null && downloadCookies.length() > 0) {
                            urlConnection.setRequestProperty("Cookie", downloadCookies);
                        }
                        urlConnection.connect();
                    }
                }
                // onPostExecute reads this field. If an exception comes before this line, it stays
                // 0 and the delegate gets "error".
                responseStatus = urlConnection.getResponseCode();
                Log.e("TAG", " after redirection responseStatus: " + responseStatus);

                for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                    Log.e("TAG", "Key : " + entry.getKey() + " ,Value : " + entry.getValue());
                }

                if(responseStatus == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

                    // Without a filename in Content-Disposition, the name is the URL's last
                    // segment. For example, ".../files/a.pdf" gives "a.pdf".
                    // extracts file name from header field
                    int index = contentDisposition == null ? -1 : contentDisposition.indexOf("filename=");
                    // index+9 skips "filename=", and quotes around the name are dropped. So
                    // 'attachment; filename="Report.pdf"' and 'attachment; filename=Report.pdf'
                    // give "Report.pdf". A filename= at position 0 is not used.
                    if (index > 0) {
                        fileName = contentDisposition.substring(index + 9).replace("\"", "");
                    } else {
                        // extracts file name from URL
                        fileName = url.substring(url.lastIndexOf("/") + 1,
                                url.length());
                    }
                    // Names are lowercased, so "Report.PDF" is saved as "report.pdf". A URL ending
                    // in "/" gives an empty name, and the task returns false.
                    fileName = fileName.toLowerCase();
                    if (fileName != null && fileName.length() > 0) {
                        if (inputStream != null) {
                            // A name such as "../x" resolves outside destFile, so the check
                            // throws, and the task returns false without writing anything.
                            File target = new File(destFile.getPath() + "/" + fileName);
                            if (!isInsideFolder(new File(destFile.getPath() + "/"), target)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            // This is set before the copy. If the copy then fails, the result is
                            // false, but onPostExecute still passes this path along.
                            destFilePath = target;
                            if (!destFilePath.exists()) {
                                destFilePath.createNewFile();
                            }

                            // FileOutputStream without append truncates, so an existing file with
                            // the same name is overwritten.
                            try (FileOutputStream fileOutputStream = new FileOutputStream(destFilePath)) {
                                int bytesRead;
                                byte[] buffer = new byte[1024];
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, bytesRead);
                                }
                            }

                            inputStream.close();

                            success = true;

                        }
                    } else {
                        success = false;
                    }
                }else {
                    success = false;
                }

        } catch (IOException ex) {
            success = false;
            // Returning from inside the catch still runs the finally, so the connection is always
            // disconnected.
            return success;
        } catch (Exception ex) {
            success = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return success;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        // Status 200 with a saved path gives the path, 404 gives "error_404", and anything else
        // gives "error", which includes a 200 with an empty file name.
        if (responseStatus == HttpURLConnection.HTTP_OK && destFilePath != null)
    {
        delegate.processFinish(result, destFilePath.getAbsolutePath());
    }
    else if (responseStatus == HttpURLConnection.HTTP_NOT_FOUND)
    {
        delegate.processFinish(result,"error_404");
    }
    else
    {
        delegate.processFinish(result,"error");
    }
    }
    /**
     * The trailing separator stops "/data/files" from matching "/data/files2/a". The canonical
     * paths resolve ".." and symlinks before the prefix test.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        if (inputStream != null)
            inputStream.close();
        return result;
    }
}
