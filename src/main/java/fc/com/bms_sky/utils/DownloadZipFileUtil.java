/*
 * Downloads a zip archive to filePath while updating a ProgressBar, then unpacks it into a folder
 * beside the file, named after the URL's last segment without its extension. doInBackground stores
 * status and response in fields, and onPostExecute passes those fields to the DownloadCallback
 * instead of the returned value. On any exception the partly written zip is deleted and a fixed
 * retry message becomes the response.
 */
package fc.com.bms_sky.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadZipFileUtil extends AsyncTask<String, String, Boolean> {

    private String urlStr, filePath;
    private ProgressBar progressBar;
    private Context context;
    private boolean status;
    private String response;
    private DownloadCallback downloadCallback;

    public DownloadZipFileUtil(Context context, String urlStr, String filePath, ProgressBar progressBar, DownloadCallback downloadCallback) {
        this.context = context;
        this.urlStr = urlStr;
        this.filePath = filePath;
        this.progressBar = progressBar;
        this.downloadCallback = downloadCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before the download starts, so a reused bar starts again at
        // zero.
        progressBar.setProgress(0);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        HttpURLConnection connection = null;
        try {
            //Set up the request
            URL downloadUrl = new URL(urlStr);

            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            //Connect to the host
            connection.connect();

            //Determine the content length from connection
            int fileLength = connection.getContentLength();

            //Read the bytes from stream
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(filePath)) {
                // total is a long, so total * 100 does not overflow for files larger than about 21
                // MB.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    //Publish the progress to show it in progress bar
                    int progress = (int) ((total * 100) / fileLength);
                    // The progress goes as a string and is parsed back to an int in
                    // onProgressUpdate.
                    publishProgress("" + progress);
                    out.write(data, 0, count);
                }
                out.flush();
            }

            //un-zip into a folder named after the archive
            String zipPath = new File(filePath).getAbsolutePath();
            String zipFolderName = urlStr.substring(urlStr.lastIndexOf('/') + 1, urlStr.lastIndexOf('.'));
            String zipFolderPath = new File(filePath).getParent() + "/" + zipFolderName;
            if (!new File(zipFolderPath).exists()) {
                // mkdir creates only the last folder level, and its parent already exists because
                // the zip was just written there.
                new File(zipFolderPath).mkdir();
            }
            // Only a return value of 1 from unZipFile counts as success. The path is passed with a
            // trailing "/".
            boolean isUnZipSuccess = (UnZipUtil.unZipFile(zipPath, zipFolderPath + "/") == 1);
            if (isUnZipSuccess) {
                status = true;
                response = zipFolderPath;
            } else {
                // When unzipping fails, the zip file stays on disk, because rollbackDownload runs
                // only from the catch blocks.
                status = false;
                response = "Package file failed to download at the moment. Please check your Internet connection and retry.";
            }

            return status;
        } catch (SocketTimeoutException e) {
            // A timeout is handled the same way as any other exception: the zip is deleted and the
            // retry message is returned.
            status = false;
            rollbackDownload();
            response = "Package file failed to download at the moment. Please check your Internet connection and retry.";
            return status;
        } catch (Exception e) {
            status = false;
            rollbackDownload();
            response = "Package file failed to download at the moment. Please check your Internet connection and retry.";
            return status;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        progressBar.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The status and response fields are passed here, not result. On every path they are set
        // together with the return value.
        downloadCallback.onDownloadZipCompleted(status, response);
    }

    /**
     * delete downloaded zip file if download failed
     */
    private void rollbackDownload() {
        // This deletes whatever part of the zip was written before the failure.
        if (new File(filePath).exists()) {
            new File(filePath).delete();
        }
    }
}
