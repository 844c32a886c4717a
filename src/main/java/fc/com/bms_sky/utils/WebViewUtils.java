package fc.com.bms_sky.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Serves the device commands that the web page asks for: intents for calls, SMS, e-mail, maps and
 * links, file downloads and form data.
 */
public class WebViewUtils {

    public interface DownloadListener {
        void onDownloadCompleted(boolean isDownloaded, String filePath);
    }

    public interface ZipDownloadListener {
        void onZipDownloaded(boolean isZipDownload, String filePathZip, String filePathExist);
    }

    public interface FileUploadListener {
        void onFileUploaded(boolean isUploaded, String filePath);
    }

    // Opens the dialer; an ActivityNotFoundException reaches the caller when no app can call.
    public static void makeCall(String number, Context context) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void sendSms(String url, Context context) {
        startView(url.substring(url.indexOf("sms:")), context);
    }

    public static void senEmail(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url.substring(url.indexOf("mailto:")))));
    }

    public static void showLocationOnMap(String url, Context context) {
        startView(url.substring(url.indexOf("geo")), context);
    }

    // The link to open is the "url" query parameter of the page's openlink URL.
    public static void openLink(String url, Context context) {
        startView(Uri.parse(url).getQueryParameter("url"), context);
    }

    public static void openWebUrl(String link, Context context) {
        startView(link, context);
    }

    private static void startView(String uri, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    // Downloads into the app's files folder.
    public static void downloadFile(String url, DownloadListener listener, Context context) {
        downloadFile(url, context.getFilesDir(), null, listener);
    }

    // Downloads into the named folder under the app's files.
    public static void downloadFile(String url, String dirName, DownloadListener listener, Context context) {
        downloadFile(url, folder(dirName, context), null, listener);
    }

    // Downloads into the named folder and saves the file under fileName.
    public static void downloadFile(String url, String dirName, String fileName, DownloadListener listener, Context context) {
        downloadFile(url, folder(dirName, context), fileName, listener);
    }

    // A file to be renamed is first downloaded into its own folder, so it replaces no other download.
    private static void downloadFile(String url, final File dir, final String fileName, final DownloadListener listener) {
        final File target = fileName == null ? dir : new File(dir, fileName + ".download");
        target.mkdirs();
        new DownloadFileTask(url, url, target, "1", new DownloadFileTask.AsyncResponse() {
            @Override
            public void processFinish(Boolean success, String filePath) {
                if (success && fileName != null) {
                    File named = new File(dir, fileName);
                    success = new File(filePath).renameTo(named) && target.delete();
                    filePath = named.getAbsolutePath();
                }
                listener.onDownloadCompleted(success, filePath);
            }
        }).execute();
    }

    // Downloads the zip into the app's files and unpacks it beside the archive.
    public static void downloadFileAndUnzip(String url, ZipDownloadListener listener, Context context) {
        downloadFileAndUnzip(url, context.getFilesDir(), listener, context);
    }

    public static void downloadFileAndUnzip(String url, String dirName, ZipDownloadListener listener, Context context) {
        downloadFileAndUnzip(url, folder(dirName, context), listener, context);
    }

    private static void downloadFileAndUnzip(String url, File dir, final ZipDownloadListener listener, Context context) {
        final String zipPath = new File(dir, url.substring(url.lastIndexOf('/') + 1)).getAbsolutePath();
        new DownloadZipFileUtil(context, url, zipPath, new ProgressBar(context), new DownloadCallback() {
            @Override
            public void onDownloadZipCompleted(boolean status, String response) {
                listener.onZipDownloaded(status, zipPath, response);
            }
        }).execute();
    }

    private static File folder(String dirName, Context context) {
        File dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        return dir;
    }

    // Writes the page's form data to dirPath/fileName.
    public static void submitFormData(String dirPath, String fileName, String data) {
        try {
            FileWriter writer = new FileWriter(new File(dirPath, fileName));
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
