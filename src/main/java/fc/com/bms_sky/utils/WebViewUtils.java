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

    public static void sendEmail(String url, Context context) {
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
    public static void downloadFile(String url, final DownloadListener listener, Context context) {
        new DownloadFileTask(url, url, context.getFilesDir(), "1", new DownloadFileTask.AsyncResponse() {
            @Override
            public void processFinish(Boolean success, String filePath) {
                listener.onDownloadCompleted(success, filePath);
            }
        }).execute();
    }

    // Downloads the zip into the app's files and unpacks it beside the archive.
    public static void downloadFileAndUnzip(String url, final ZipDownloadListener listener, Context context) {
        final String zipPath = new File(context.getFilesDir(), url.substring(url.lastIndexOf('/') + 1)).getAbsolutePath();
        new DownloadZipFileUtil(context, url, zipPath, new ProgressBar(context), new DownloadCallback() {
            @Override
            public void onDownloadZipCompleted(boolean status, String response) {
                listener.onZipDownloaded(status, zipPath, response);
            }
        }).execute();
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
