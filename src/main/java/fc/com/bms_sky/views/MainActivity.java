/*
 * Hosts one WebView that runs a locally unpacked HTML bundle and connects it to device features.
 * onCreate builds a login page URL from the stored app_kill and is_app_logout flags, adding the
 * device token, company URL and QA flag as query parameters. After that, CustomWebViewClient
 * catches navigations whose URLs contain marker substrings and sends them to native calls, SMS,
 * mail, maps, contacts, location, downloads, key storage and fingerprint login, while the
 * "Android" JavaScript interface lets page script read and write stored keys. Results go back into
 * the page by loading "javascript:" URLs. Lifecycle callbacks store app_kill and
 * app_dismiss_from_background so the next launch knows how the last session ended.
 */
package fc.com.bms_sky.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import fc.com.bms_sky.R;
import fc.com.bms_sky.contants.CommonConstants;
import fc.com.bms_sky.fingerPrint.FingerprintAuthenticationDialogFragment;
import fc.com.bms_sky.utils.AppUtils;
import fc.com.bms_sky.utils.CustomPhoneStateListener;
import fc.com.bms_sky.utils.DownloadAttachmentTask;
import fc.com.bms_sky.utils.DownloadFileTask;
import fc.com.bms_sky.utils.LocationUtil;
import fc.com.bms_sky.utils.StringEscapeCharUtil;
import fc.com.bms_sky.utils.WebViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements LocationUtil.LocationListener, WebViewUtils.DownloadListener, WebViewUtils.ZipDownloadListener, WebViewUtils.FileUploadListener {

    private WebView webView;
    /**
     * Module tag taken from the last parsed tel: link ("FS", "FIM" or "MUEntity"). dialogCall
     * picks the log-a-call page from it; any other value leaves the URL empty.
     */
    private String logACallFor = "";
    private String fromWhereMobile = "";
    /**
     * Filled from the underscore-separated parts of an FS tel: link and later put into the FS
     * log-a-call URL; name is also shown in the onResume prompt for every module.
     */
    private String name, lead_id, lead_ids, primaryInfo, module_id;
    /**
     * Filled by FIM and MUEntity tel: links. path is written by both branches, so the link parsed
     * last decides its value.
     */
    private String path, fno, moduleKey, franchiseeNoList, status, entityID, entityList, muID, franchiseeNo;
    /**
     * Set to "1" only when a tel: link carrying log-a-call data is parsed. It goes back to "0" for
     * a plain number or when either dialog button is pressed, and onResume offers the prompt only
     * while it is "1".
     */
    private String logAcall_active = "0";
    /**
     * Both are read from the langArray JSON in getLanguageJson. If it was never supplied, onResume
     * falls back to an English prompt and dialogCall falls back to "en".
     */
    private String logACallMessage, strLanguage;
    private String token = "";
    /**
     * Used as a prefix in dialogCall with no separator added, so the stored value must supply any
     * trailing slash before "control/mobile/...".
     */
    private String companyUrl = "";
    /**
     * Extra from the launching or re-delivered intent. In onNewIntent a non-null value reloads the
     * login page on its notification fragment.
     */
    private String notificationData;
    /**
     * showLoader replaces this reference on every call, so hideLoader dismisses only the dialog
     * created most recently.
     */
    private ProgressDialog progressDialog;
    /**
     * File URI handed to the camera as EXTRA_OUTPUT. onActivityResult returns it when the result
     * intent has no data, which is how a camera capture is told apart from a picked file.
     */
    private Uri mCapturedImageURI;
    /**
     * Pending file-chooser callback for Lollipop and later. It is set in onShowFileChooser,
     * answered once in onActivityResult for request code 1, and then set to null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Same role as mFilePathCallback for the single-URI openFileChooser path used below Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Created once in onCreate but registered for call-state events only just before a call is
     * placed from a tel: link.
     */
    private CustomPhoneStateListener phoneListener;
    private TelephonyManager telephonyManager;
    /**
     * Snapshot of the stored "app_kill" key. "1" together with is_app_logout "FALSE" selects
     * loginAfterKill.html; showConfirmation reads the key again before use.
     */
    private String app_kill;
    private String userID;
    private String pass;

    /**
     * Reads the notification extras, prepares telephony and cookie syncing, refreshes the
     * fingerprint support flag, and then loads one of the bundled login pages through initWebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        notificationData = getIntent().getStringExtra("notification_data");
        // Kept until a home page with fromDevice=android loads. onPageFinished then passes it to
        // getNotificationData and clears it.
        notification_data_for_method_calling = getIntent().getStringExtra("notification_data_for_method_calling");
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new CustomPhoneStateListener(MainActivity.this, telephonyManager);
        String isQaBuild = AppUtils.getKey(this, "is_qa_build");
        app_kill = AppUtils.getKey(this, "app_kill");
        // CookieSyncManager is started for devices below Lollipop; onPageFinished calls its sync()
        // there and uses CookieManager.flush() from Lollipop on.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();
        Log.e("LOG", "APP_DISMISS: " + AppUtils.getKey(MainActivity.this, "app_dismiss_from_background"));
        // Runs before any page loads so isFingerprintExist is already set when the page asks for
        // touchIdSetting.
        toCheckMarshmallowConditionsSupported();
        token = AppUtils.getKey(this, "token");
        companyUrl = AppUtils.getKey(this, "company_url");
        try {
            bundlePath = AppUtils.getKey(this, "zipPath");
            String loginUrl, queryString;
            String isAppLogout = AppUtils.getKey(this.getApplicationContext(), "is_app_logout");
            // Three cases. With app_kill "1" and is_app_logout "FALSE" the result is
            // loginAfterKill.html?deviceToken=..&appUrl=..&fromQA=... With is_app_logout "TRUE" it
            // is login.html with walkthrough=YES added. Any other mix, such as app_kill "0" with
            // "FALSE", gives plain login.html.
            if (app_kill.equalsIgnoreCase("1") && isAppLogout.equalsIgnoreCase("FALSE")) {
                //direct
                loginUrl = "file:///" + bundlePath + "/loginAfterKill.html";
                queryString = "deviceToken=" + token + "&appUrl=" + companyUrl + "&fromQA=" + isQaBuild;
            } else if (isAppLogout.equalsIgnoreCase("TRUE")) {
                //app logout
                loginUrl = "file:///" + bundlePath + "/login.html";
                queryString = "deviceToken=" + token + "&appUrl=" + companyUrl + "&walkthrough=YES&fromQA=" + isQaBuild;
            } else {
                //app destroy and opened again
                loginUrl = "file:///" + bundlePath + "/login.html";
                queryString = "deviceToken=" + token + "&appUrl=" + companyUrl + "&fromQA=" + isQaBuild;
            }
            Log.e("TAG", "app_kill: " + app_kill + "  queryString: " + queryString);
            String loginPageUrl = loginUrl + "?" + queryString;
            initWebView(loginPageUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // setAcceptThirdPartyCookies exists only from Lollipop, hence the version check; the
        // cookie acceptance set on the line before it is also inside this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Runs when an intent reaches the activity while it is still alive. Only a notification_data
     * extra reloads the page; an intent without one leaves the current page as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        notificationData = intent.getStringExtra("notification_data");
        if (notificationData != null) {
            processNotification();
        }
    }

    /**
     * Rebuilds the login URL with the stored username and password as the wel and come parameters,
     * adds the notification text, and reloads through initWebView.
     */
    private void processNotification() {
        token = AppUtils.getKey(this, "token");
        companyUrl = AppUtils.getKey(this, "company_url");
        try {
            bundlePath = AppUtils.getKey(this, "zipPath");
            String loginUrl = "file:///" + bundlePath + "/login.html";
            String userName = AppUtils.getKey(this, "username");
            String password = AppUtils.getKey(this, "password");

            // Pieces are joined with no separator before notificationData, so that text must
            // supply its own leading "&" to become extra parameters.
            String queryString = "deviceToken=" + token + "&appUrl=" + companyUrl + "&wel=" + userName + "&come=" + password;
            if (notificationData != null && notificationData.length() > 0) {
                queryString = queryString + notificationData;
            }
            // The whole assembled query, separators included, goes through encodeUrl; the
            // individual values are not encoded one by one.
            queryString = StringEscapeCharUtil.encodeUrl(queryString);
            String loginPageUrl = loginUrl + "?" + queryString;
            // A non-empty notification adds the "#/notification" fragment after the query; both
            // branches then load the result the same way.
            if (notificationData != null && notificationData.length() > 0) {
                loginPageUrl = loginPageUrl + "#/notification";
                initWebView(loginPageUrl);
            } else {
                initWebView(loginPageUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Configures the shared WebView and loads the given URL. It is called again by
     * processNotification, which sets the same interface name and fresh client objects on the same
     * view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(String url) {
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            // Exposes this activity to page script as window.Android, so only its
            // @JavascriptInterface methods can be called from JavaScript.
            webView.addJavascriptInterface(this, "Android");
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.setWebChromeClient(new CustomChromeClient());
            webView.setWebViewClient(new CustomWebViewClient());
            loadUrl(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }


    //CALLED FROM SKY APP
    @JavascriptInterface
    public String getUserId_2() {
        // Bridge methods run on the WebView's JavaBridge thread, not the UI thread, so they only
        // read or write stored keys.
        return AppUtils.getKey(this, "username");
    }

    @JavascriptInterface
    public String getPassword() {
        return AppUtils.getKey(this, "password");
    }

    @JavascriptInterface
    public String isAndroidLogout() {
        // Reads "app_logout", which is a separate key from the "is_app_logout" flag that decides
        // which login page loads.
        return AppUtils.getKey(this, "app_logout");
    }

    @JavascriptInterface
    public void setIsAndroidLogout(String str) {
        Log.e("LOG", "logoutStringValue: " + str);
        AppUtils.saveKey(this, "app_logout", str);
    }

    @JavascriptInterface
    public void getLoginCredentialsFromJs(String str) {
        Log.e("LOG", "loginStringValue received");
        AppUtils.saveKey(this, "USERNAME_PASSWORD", str);
    }

    @JavascriptInterface
    public void setLanguageArrayFromJs(String str) {
        Log.e("LOG", "langArray: " + str);
        AppUtils.saveKey(this, "langArray", str);
        getLanguageJson();
    }

    /**
     * Parses the stored langArray JSON into strLanguage and logACallMessage. An empty value or the
     * literal text "null" is skipped.
     */
    public void getLanguageJson() {
        String str = AppUtils.getKey(this, "langArray");
        if (!str.equalsIgnoreCase("") && !str.equalsIgnoreCase("null")) {
            try {
                JSONObject jsonObjRecv = new JSONObject(str);
                strLanguage = jsonObjRecv.getString("language");
                logACallMessage = jsonObjRecv.getString("logACallMessage");
                // These results are discarded, but a missing key still throws JSONException.
                // Because both fields were assigned first, they keep their new values in that
                // case.
                jsonObjRecv.getString("doneLang");
                jsonObjRecv.getString("settingLang");
                jsonObjRecv.getString("enableTouchIdLang");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * URL of the most recent downloadDoc request, kept so onRequestPermissionsResult can start the
     * download once storage permission is granted.
     */
    private String attUrl;

    private void openAttachment(String url) {
        // Everything after the first "=" is the file path; for example
        // "...downloadAttachment=docs/a/report.pdf" gives "docs/a/report.pdf". If there is no "=",
        // indexOf returns -1, the start becomes 0, and the whole URL is used.
        String filePath = url.substring(url.indexOf("=") + 1, url.length());
        // The path is empty only when the URL ends with "="; nothing is downloaded in that case.
        if (filePath != null && filePath.length() > 0) {
            String[] fileExplodeArray = filePath.split("/");
            String fileName = fileExplodeArray[fileExplodeArray.length - 1];

            // Downloads go into files/Attachments in app-private storage. mkdir creates one level,
            // since getFilesDir already exists.
            File attachmentFileDirectory = new File(getFilesDir().getPath() + "/Attachments");
            if (!attachmentFileDirectory.exists()) {
                attachmentFileDirectory.mkdir();
            }
            String username = AppUtils.getKey(this, "username");
            String pass = AppUtils.getKey(this, "password");
            String sessionUrl = AppUtils.getKey(this, "company_url");
            // Builds the mobile authenticate URL from the stored company URL, username and
            // password. It is handed to DownloadAttachmentTask together with the file path.
            sessionUrl += "resource/mobileservices/authenticate?mobileLogin=true&changePasswordOn=yes&user_id=" + username + "&password=" + pass + "&rememberMe=Y";
            // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
            // loader shows correctly from any caller.
            runOnUiThread(new Runnable() {
                public void run() {
                    showLoader(MainActivity.this);
                }
            });
            new DownloadAttachmentTask(sessionUrl, filePath, attachmentFileDirectory, new DownloadAttachmentTask.AsyncResponse() {
                @Override
                public void processFinish(Boolean success, String attachmentPath) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoader();
                        }
                    });

                    if (success) {
                        File file = new File(attachmentPath);
                        previewAttachment(file);
                    } else {
                        if (attachmentPath.equals("error_404")) {
                            AppUtils.showToast(MainActivity.this, "Oops!! There is no service. Please contact FranConnect support.");
                        } else {
                            AppUtils.showToast(MainActivity.this, "Attachment failed to download at the moment. Please retry.");
                        }
                    }
                }
            }).execute();
        }
    }

    /**
     * Same flow as openAttachment, but it uses DownloadFileTask and passes downloadType through:
     * shouldOverrideUrlLoading sends "1" for downloadAttachment links and "2" for downloadFile
     * links.
     */
    private void openFile(String attachmentUrl, String downloadType) {
        String filePath = attachmentUrl.substring(attachmentUrl.indexOf("=") + 1, attachmentUrl.length());
        if (filePath != null && filePath.length() > 0) {

            File attachmentFileDirectory = new File(getFilesDir().getPath() + "/Attachments");
            if (!attachmentFileDirectory.exists()) {
                attachmentFileDirectory.mkdir();
            }
            String username = AppUtils.getKey(this, "username");
            String pass = AppUtils.getKey(this, "password");
            String url = AppUtils.getKey(this, "company_url");
            url += "resource/mobileservices/authenticate?mobileLogin=true&changePasswordOn=yes&user_id=" + username + "&password=" + pass + "&rememberMe=Y";
            runOnUiThread(new Runnable() {
                public void run() {
                    showLoader(MainActivity.this);
                }
            });
            new DownloadFileTask(url, filePath, attachmentFileDirectory, downloadType, new DownloadFileTask.AsyncResponse() {
                @Override
                public void processFinish(Boolean success, String attachmentPath) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoader();
                        }
                    });

                    if (success) {
                        File file = new File(attachmentPath);
                        previewAttachment(file);
                    } else {
                        if (attachmentPath.equals("error_404")) {
                            AppUtils.showToast(MainActivity.this, "Oops!! There is no service. Please contact FranConnect support.");
                        } else {
                            AppUtils.showToast(MainActivity.this, "Attachment failed to download at the moment. Please retry.");
                        }
                    }
                }
            }).execute();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream. try-with-resources closes both
     * streams even when a read or write throws, and the IOException then reaches the caller.
     */
    public void copyFile(File in, File out) throws IOException {
        try (FileInputStream fis = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
        }
    }

    /**
     * Method used to preview attachment by sending an intent
     *
     * @param file downloaded attachment file
     */
    void previewAttachment(File file) {
        // Previews only files whose path contains the package name, meaning they were downloaded
        // into app storage. Any other path, a null file, or any exception ends in the same retry
        // toast.
        try {
            if (file == null) {
                AppUtils.showToast(MainActivity.this, "Unable to show attachment preview at the moment. Please retry.");
            } else if (file.getPath().contains(getPackageName())) {
                try {
                    // The copy goes into the SKY_attachments folder on external storage. The
                    // folder is emptied first, so it holds only the latest preview.
                    String saveFilePath = Environment.getExternalStorageDirectory() + "/SKY_attachments";
                    File folder = new File(saveFilePath);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // listFiles returns null when the folder is missing or cannot be read; the
                    // null check skips the deletion loop in that case.
                    File[] files = folder.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            files[i].delete();
                        }
                    }
                    File copiedFile = new File(saveFilePath, file.getName());
                    copyFile(file, copiedFile);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "fc.com.bms_sky.provider", copiedFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The extension after the last dot survives URL-encoding; for
                        // ".../report.pdf" it is "pdf", which maps to "application/pdf". An
                        // unknown extension gives a null MIME type.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(java.net.URLEncoder.encode(uri.toString(), "UTF-8"));
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        intent.setDataAndType(uri, mimetype);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(java.net.URLEncoder.encode(Uri.fromFile(copiedFile).toString(), "UTF-8"));
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        intent.setDataAndType(Uri.fromFile(copiedFile), mimetype);
                        // Only the pre-Nougat branch checks for a matching viewer first. In the
                        // other branch a missing viewer throws, and the outer catch shows the
                        // generic toast.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            AppUtils.showToast(MainActivity.this, "There is not any application in your device to display attachment. You can do this after installing one from the store.");
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.showToast(MainActivity.this, "Unable to show attachment preview at the moment. Please retry.");
                }
            } else {
                AppUtils.showToast(MainActivity.this, "Unable to show attachment preview at the moment. Please retry.");
            }
        } catch (Exception ex) {
            AppUtils.showToast(MainActivity.this, "Unable to show attachment preview at the moment. Please retry.");
        }
    }

    private void downloadFile(String url) {

        Uri uri = Uri.parse(url);
        String data = uri.getQueryParameter("url");

        WebViewUtils.downloadFile(data, this, MainActivity.this);
    }

    private void downloadZipFile(String url) {

        Uri uri = Uri.parse(url);
        // Same extraction as downloadFile; WebViewUtils reports back through onZipDownloaded.
        String data = uri.getQueryParameter("url");
        WebViewUtils.downloadFileAndUnzip(data, MainActivity.this, MainActivity.this);

    }

    private void getCurrentLocation() {
        // A new LocationUtil is created for each request, and the fix comes back through
        // onLocationUpdated.
        LocationUtil locationUtil = new LocationUtil(MainActivity.this, MainActivity.this);
        locationUtil.getLocation();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Passes the fix as one quoted string; latitude 12.5 and longitude 77.25 become
        // javascript:getLocationData('12.5,77.25').
        webView.loadUrl("javascript:getLocationData('" + location.getLatitude() + "," + location.getLongitude() + "')");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // Location permission uses request code 2. When a rationale is due, the request waits for
        // OK in the dialog, and Cancel does nothing. When the permission is already granted, the
        // location is fetched at once.
        int result = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showMessageOKCancel("You need to allow access to Location",
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                            }
                        });
                return;
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);

        } else {
            getCurrentLocation();
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is location and code 3 is storage. The storage request lists write then read, so
        // both result entries are checked, and on success the stored attUrl is opened with
        // openAttachment, whichever downloadDoc link set it.
        switch (requestCode) {

            case 2:
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AppUtils.showToast(MainActivity.this, "Location Permission Denied.Enable permission and try again.");
                } else {
                    getCurrentLocation();
                }
                break;
            case 3:
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    AppUtils.showToast(MainActivity.this, "Storage Permission Denied.Enable permission and try again.");
                } else {
                    openAttachment(attUrl);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1) {
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    try {
                        if (intent != null && intent.getData() != null) {
                            result = intent.getData();
                        } else {
                            // A camera capture writes to EXTRA_OUTPUT and usually returns no data
                            // URI, so the pre-made mCapturedImageURI is returned instead.
                            result = mCapturedImageURI;
                        }
                    } catch (Exception e) {
                        result = null;
                    }
                }
                // A cancelled chooser leaves result null, which tells the page that nothing was
                // chosen; the callback is then cleared so it is answered only once.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        if (requestCode == 7 && resultCode == RESULT_OK && intent != null) {
            // Apostrophes are removed so the JSON cannot close the single-quoted JavaScript
            // argument; for example O'Hara becomes OHara.
            String contactJson = intent.getStringExtra("contact_json").replaceAll("[']", "");
            webView.loadUrl("javascript:getContactData('" + contactJson + "')");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any result other than a pending code-1 chooser goes to the default handling and
            // returns early, which also covers the contact result already handled above.
            if (requestCode != 1 || null == mFilePathCallback) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // No result data means the camera wrote to mCapturedImageURI, so it is wrapped
                    // as a one-element array.
                    if (intent == null || intent.getData() == null) {
                        results = new Uri[]{mCapturedImageURI};
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else {
                            results = null;
                        }
                    }
                } catch (Exception e) {
                    results = null;
                }
            }

            // results stays null when the user cancels, so the page gets an empty selection and
            // can open the chooser again.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownloadCompleted(boolean isDownloaded, String filePath) {
        if (isDownloaded) {
            AppUtils.showToast(MainActivity.this, "File Downloaded");
        } else {
            Toast.makeText(getApplicationContext(), "Unable to download file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onZipDownloaded(boolean isZipDownload, String filePathZip, String filePathExist) {
        if (isZipDownload) {
            Toast.makeText(getApplicationContext(), "Zip file Downloaded", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Unable to download zip file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFileUploaded(boolean isUploaded, String filePath) {
        if (isUploaded) {
            Toast.makeText(getApplicationContext(), "File Uploaded", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Unable to upload file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show() comes before setContentView because ProgressDialog builds its own content when first
     * shown; the custom progress layout then replaces it. Not cancelable, so only hideLoader
     * closes it.
     */
    public void showLoader(Context mContext) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    public void hideLoader() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.isConnected(MainActivity.this)) {
            // CommonConstants.isDialer is cleared here so the prompt appears once each time the
            // flag is set. Without a network connection only the connectivity toast appears.
            if (CommonConstants.isDialer) {
                CommonConstants.isDialer = false;
                if (logACallMessage == null || logACallMessage.equalsIgnoreCase("")) {
                    logACallMessage = "Do you want to log the last call to";
                }
                try {
                    if (logAcall_active.equals("1")) {
                        // name comes straight from the tel: link, so it is URL-decoded before
                        // being shown in the prompt.
                        String nameDecoded = StringEscapeCharUtil.decodeUrl(name);
                        dialogCall(logACallMessage + " " + nameDecoded + "?");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        } else {
            Toast.makeText(MainActivity.this, "Please check your Internet Connection.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows a modal yes/no dialog with the given message. It cannot be cancelled, so one of the
     * two buttons must be pressed.
     */
    public void dialogCall(String msg) {

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);

        TextView text = dialog.findViewById(R.id.headerMessageText);
        text.setText(msg);
        dialog.show();

        TextView btnYes = dialog.findViewById(R.id.btn_yes);
        TextView btnNo = dialog.findViewById(R.id.btn_no);
        String yesString, noString;

        // Labels follow strLanguage: "fr", "es", "de", "it", "pt" and "test" have their own pair,
        // and anything else, including the "en" default, shows YES/NO.
        if (strLanguage == null || strLanguage.equalsIgnoreCase("")) {
            strLanguage = "en";
        }

        if (strLanguage.equalsIgnoreCase("fr")) {
            yesString = "OUI";
            noString = "NON";
        } else if (strLanguage.equalsIgnoreCase("es")) {
            yesString = "SÍ";
            noString = "NO";
        } else if (strLanguage.equalsIgnoreCase("de")) {
            yesString = "JA";
            noString = "NEIN";
        } else if (strLanguage.equalsIgnoreCase("it")) {
            yesString = "SÌ";
            noString = "NO";
        } else if (strLanguage.equalsIgnoreCase("pt")) {
            yesString = "SIM";
            noString = "NÃO";
        } else if (strLanguage.equalsIgnoreCase("test")) {
            yesString = "YESAAA";
            noString = "NOAAA";
        } else {
            yesString = "YES";
            noString = "NO";
        }
        btnYes.setText(yesString);
        btnNo.setText(noString);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String data = "";
                try {
                    // Builds a home page URL whose fragment opens the matching log-a-call view.
                    // For FS it is companyUrl followed by
                    // "control/mobile/miHome?...#/fsLogACall?leadId=" plus lead_id, module_id,
                    // lead_ids and primaryInfo from the parsed tel: link.
                    if (logACallFor.equalsIgnoreCase("FS")) {
                        data = companyUrl + "control/mobile/miHome?siteUser=false&deviceToken=&fromDevice=#/fsLogACall?leadId=" + lead_id + "&moduleId=" + module_id + "&leadIds=" + lead_ids + "&fromPrimaryInfo=" + primaryInfo + "&fromBatch=yes&logACallFor=" + logACallFor + "&leadName=";
                    } else if (logACallFor.equalsIgnoreCase("FIM")) {
                        data = companyUrl + "control/mobile/miHome?siteUser=false&deviceToken=null&fromDevice=null#/fimLogACall?path=" + path + "&fno=" + fno + "&entityID=&moduleKey=" + moduleKey + "&status=" + status + "&franchiseeNoList=" + franchiseeNoList + "&logACallFor=" + logACallFor;
                    } else if (logACallFor.equalsIgnoreCase("MUEntity")) {
                        data = companyUrl + "control/mobile/miHome?siteUser=false&deviceToken=null&fromDevice=null#/fimLogACall?entityID=" + entityID + "&entityList=" + entityList + "&muOwnerList=&muID=" + muID + "&franchiseeNo=" + franchiseeNo + "&logACallFor=" + logACallFor + "&path=" + path;
                    }
                    webView.loadUrl(data);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
                // Both buttons reset the flag, so the prompt returns only after another tel: link
                // carrying log-a-call data is parsed.
                logAcall_active = "0";
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logAcall_active = "0";
            }
        });
    }

    /**
     * Keystore alias of the AES key whose cipher the fingerprint dialog unlocks.
     */
    public static final String DEFAULT_KEY_NAME = "default_key";
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    /**
     * Plaintext that tryEncrypt encrypts as proof that the cipher was unlocked; the ciphertext is
     * only logged.
     */
    private static final String SECRET_MESSAGE = "Very secret message";
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";
    private static final String TAG = MainActivity.class.getSimpleName();
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    /**
     * Static, so the value is shared across activity instances. "1" means the device passed every
     * fingerprint check; "0" is the starting value and the value after any failed check.
     */
    private static String isFingerprintExist = "0";

    /**
     * Called when touch ID is enabled or requested. It checks, in order, API level, permission,
     * hardware, enrolled fingerprints and a secure lock screen, shows a toast for the first
     * failure, and on success starts doFingerPrintLogin.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkMarshmallowConditions() {
        String enablePermission, registerFingerprint, doesntSupport, lockScreenNotSetUp;
        enablePermission = AppUtils.getKey(this, "FP_PERMISSION_NOT_ENABLED");
        registerFingerprint = AppUtils.getKey(this, "FP_NOT_REGISTERED");
        doesntSupport = AppUtils.getKey(this, "FP_DOES_NOT_SUPPORT");
        lockScreenNotSetUp = AppUtils.getKey(this, "FP_LOCKSCREEN_NOT_SETUP");

        // Messages come from storage so the page can localise them. If any one of the four is
        // empty, all four are replaced by the English texts.
        if (enablePermission.equalsIgnoreCase("") || registerFingerprint.equalsIgnoreCase("") || doesntSupport.equalsIgnoreCase("") || lockScreenNotSetUp.equalsIgnoreCase("")) {
            enablePermission = "Fingerprint authentication permission not enabled";
            registerFingerprint = "Go to 'Settings -> Security -> Fingerprint' and register at " + "least one fingerprint";
            doesntSupport = "Device doesn't support Touch ID";
            lockScreenNotSetUp = "Secure lock screen hasn't set up. " + "Go to 'Settings -> Security -> Fingerprint' to set up a " + "fingerprint";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android version is lesser than 6.0 or the API is lower than 23
            isFingerprintExist = "0";
            Toast.makeText(MainActivity.this, doesntSupport, Toast.LENGTH_LONG).show();
        } else {
            // Android version is 6.0 or higher
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            // A missing permission returns without changing isFingerprintExist, unlike the later
            // failures, which set it to "0".
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, enablePermission, Toast.LENGTH_LONG).show();
                return;
            } else if (!fingerprintManager.isHardwareDetected()) {
                isFingerprintExist = "0";
                Toast.makeText(MainActivity.this, doesntSupport, Toast.LENGTH_LONG).show();
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                isFingerprintExist = "0";
                Toast.makeText(MainActivity.this, registerFingerprint, Toast.LENGTH_LONG).show();
            } else if (!keyguardManager.isKeyguardSecure()) {
                isFingerprintExist = "0";
                Toast.makeText(MainActivity.this, lockScreenNotSetUp, Toast.LENGTH_LONG).show();
            } else {
                isFingerprintExist = "1"; //Fingerprint types supported by device.
                doFingerPrintLogin();
            }
        }
    }

    /**
     * Same checks as checkMarshmallowConditions, but silent and without starting a login. It only
     * refreshes isFingerprintExist for the touchIdSetting link.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void toCheckMarshmallowConditionsSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android version is lesser than 6.0 or the API is lower than 23
            isFingerprintExist = "0";
        } else {
            // Android version is 6.0 or higher
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else if (!fingerprintManager.isHardwareDetected()) {
                isFingerprintExist = "0";
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                isFingerprintExist = "0";
            } else if (!keyguardManager.isKeyguardSecure()) {
                isFingerprintExist = "0";
            } else {
                isFingerprintExist = "1";
            }
        }
    }

    /**
     * Sets up the Android Keystore, an AES key generator and an AES/CBC/PKCS7 cipher, creates both
     * keys, and shows the authentication dialog in the stage that matches the cipher's state.
     * Setup failures are rethrown unchecked to the caller.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void doFingerPrintLogin() {
        // Initialize the KeyStore and the KeyGenerator
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        Cipher cipher;
        try {
            String transformationString = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
            cipher = Cipher.getInstance(transformationString);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Create two keys under separate names
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);

        // When the cipher opens, the stage follows the use-fingerprint preference, which defaults
        // to true; when it cannot, the NEW_FINGERPRINT_ENROLLED stage is shown with the same
        // uninitialised cipher.
        if (initCipher(cipher, DEFAULT_KEY_NAME)) {
            // Show the fingerprint dialog, in fingerprint or password stage depending on the preference
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            boolean useFingerprintPreference = sharedPreferences.getBoolean(getString(R.string.use_fingerprint_to_authenticate_key), true);
            if (useFingerprintPreference) {
                fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            } else {
                fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.PASSWORD);
            }
            fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            // The key was permanently invalidated, e.g. a new fingerprint got enrolled
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
            fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * load(null) initialises the Android Keystore before generating.
     * setUserAuthenticationRequired(true) makes the key usable only after user authentication,
     * which is why the cipher goes to the dialog inside a CryptoObject.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Opens the cipher in encrypt mode with the named key. Returns false only for
     * KeyPermanentlyInvalidatedException; every other failure is rethrown unchecked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Errors are only logged; no state changes.
     */
    public void onError(boolean isError) {
        if (isError) {
            Log.e("TAG", "ERROR on finger print auth: " + isError);
        }
    }

    /**
     * withFingerprint true requires a non-null cryptoObject, because its cipher is used directly.
     * With false, showConfirmation(null) is called, which does nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void onPurchased(boolean withFingerprint, @Nullable FingerprintManager.CryptoObject cryptoObject) {
        if (withFingerprint) {
            // If the user has authenticated with fingerprint, verify that using cryptography and then show the confirmation message.
            tryEncrypt(cryptoObject.getCipher());
        } else {
            showConfirmation(null);
        }
    }

    /**
     * Runs only when encryption produced bytes. It marks touch ID as enabled and then either signs
     * in through createCookie or moves to the next page.
     */
    private void showConfirmation(byte[] encrypted) {
        if (encrypted != null) {
            Log.e(TAG, "Confirmation" + Base64.encodeToString(encrypted, Base64.DEFAULT));
            app_kill = AppUtils.getKey(this, "app_kill");
            AppUtils.saveKey(this, "is_touch_id_enabled", "TRUE");
            String loginString = AppUtils.getKey(this, "USERNAME_PASSWORD");
            String logoutStringValue = AppUtils.getKey(this.getApplicationContext(), "is_app_logout");
            // The credential string is escaped before being put inside the single-quoted
            // JavaScript call.
            loginString = StringEscapeCharUtil.escapeHtmlChar(loginString);

            // createCookie is used when app_kill is "1" or the app is logged out, and stored
            // credentials exist; for example app_kill "0" with is_app_logout "FALSE" falls through
            // to nextPageFromDevice().
            if (app_kill.equalsIgnoreCase("1") && !loginString.equalsIgnoreCase("")) {
                webView.loadUrl("javascript:createCookie('" + loginString + "')");
            } else if (logoutStringValue.equalsIgnoreCase("TRUE") && !loginString.equalsIgnoreCase("")) {
                webView.loadUrl("javascript:createCookie('" + loginString + "')");
            } else {
                webView.loadUrl("javascript:nextPageFromDevice()");
            }
        }
    }

    /**
     * Tries to encrypt some data with the generated key in {@link #createKey} which
     * only works if the user has just authenticated via fingerprint.
     */
    private void tryEncrypt(Cipher cipher) {
        try {
            // getBytes uses the platform default charset. Only a non-null result matters, since
            // showConfirmation uses the bytes just for logging.
            byte[] encrypted = cipher.doFinal(SECRET_MESSAGE.getBytes());
            showConfirmation(encrypted);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, "Failed to encrypt the data with the generated key. Retry the purchase", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to encrypt the data with the generated key." + e.getMessage());
        }
    }


    /**
     * Handles page lifecycle events and decides, for every navigation, whether the app handles it
     * or the WebView loads it.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.e("", "Cookies on page start: " + (CookieManager.getInstance().getCookie(url) != null));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are written to storage after each page so a session survives a restart:
            // flush from Lollipop on, CookieSyncManager.sync below it.
            Log.e("", "Cookies on page finish: " + (CookieManager.getInstance().getCookie(url) != null));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flushCookies();
            } else {
                CookieSyncManager.getInstance().sync();
            }
            String isAppLogout = AppUtils.getKey(MainActivity.this.getApplicationContext(), "is_app_logout");
            // After the post-kill login page loads, and only when touch ID was enabled earlier,
            // the fingerprint checks start automatically.
            if ((url.contains("/loginAfterKill.html")) && (isAppLogout.equalsIgnoreCase("FALSE"))) {// App killed and then reopened app
                String isTouchIdEnabled = AppUtils.getKey(MainActivity.this, "is_touch_id_enabled");
                Log.e("LOG", "IS_TOUCH_ID_ENABLED: " + isTouchIdEnabled);
                if (isTouchIdEnabled.equalsIgnoreCase("TRUE")) {
                    checkMarshmallowConditions();
                }
            }
            // Sends the pending notification once the home page has loaded. Clearing the field
            // afterwards stops later loads from sending it again.
            if (url.contains("/miHome") && url.contains("fromDevice=android") && notification_data_for_method_calling != null) {
                notification_data_for_method_calling = notification_data_for_method_calling.replaceAll("[']", "");
                Log.e("LOG", "javascript method: " + notification_data_for_method_calling);
                webView.loadUrl("javascript:getNotificationData('" + notification_data_for_method_calling + "')");
                notification_data_for_method_calling = null;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void flushCookies() {
            CookieManager.getInstance().flush();
        }

        /**
         * Errors only change anything when the device is offline; then loading stops and a toast
         * is shown. Other errors are only logged.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.e("TAG", "error url: " + failingUrl);
            if (!AppUtils.isConnected(MainActivity.this)) {
                AppUtils.showToast(MainActivity.this, "Please check your Internet Connection.");
                webView.stopLoading();
            }
        }

        /**
         * Returning true means the app handled the URL and the WebView does not navigate; false
         * lets it load. The checks are substring tests run in order, so the first match wins: any
         * URL containing "geo" anywhere reaches the map branch before every later check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("TAG", "url main: " + url);
            // While offline every navigation is blocked, including normal page links.
            if (!AppUtils.isConnected(MainActivity.this)) {
                AppUtils.showToast(MainActivity.this, "Please check your Internet Connection.");
                return true;
            }
            if (url.contains("tel:")) {
                // For "tel:5551234_N_yes_12_3_12,13_FS", calledNumber is the part after the first
                // colon and value is the last "_" piece, "FS". The parts map to phone 5551234,
                // name N, primaryInfo yes, lead_id 12, module_id 3, lead_ids 12,13 and logACallFor
                // FS.
                String calledNumber = url.split(":")[1];
                String urlArray[] = url.split("_");
                String value = urlArray[urlArray.length - 1];
                String phoneNumber = null;

                try {
                    // A number with underscores but an unknown last part matches no branch, so
                    // phoneNumber stays null and no call is made. Too few parts throw after
                    // phoneNumber is already set, so the call still goes ahead after the toast.
                    if (calledNumber.contains("_")) {
                        if (value.equalsIgnoreCase("FS")) {
                            phoneNumber = calledNumber.split("_")[0];
                            name = calledNumber.split("_")[1];
                            primaryInfo = calledNumber.split("_")[2];
                            lead_id = calledNumber.split("_")[3];
                            module_id = calledNumber.split("_")[4];
                            lead_ids = calledNumber.split("_")[5];
                            logACallFor = calledNumber.split("_")[6];
                            logAcall_active = "1";
                        } else if (value.equalsIgnoreCase("FIM")) {
                            phoneNumber = calledNumber.split("_")[0];
                            name = calledNumber.split("_")[1];
                            path = calledNumber.split("_")[2];
                            fno = calledNumber.split("_")[3];
                            moduleKey = calledNumber.split("_")[4];
                            franchiseeNoList = calledNumber.split("_")[5];
                            status = calledNumber.split("_")[6];
                            logACallFor = calledNumber.split("_")[7];
                            logAcall_active = "1";
                        } else if (value.equalsIgnoreCase("MUEntity")) {
                            phoneNumber = calledNumber.split("_")[0];
                            name = calledNumber.split("_")[1];
                            entityID = calledNumber.split("_")[2];
                            entityList = calledNumber.split("_")[3];
                            muID = calledNumber.split("_")[4];
                            franchiseeNo = calledNumber.split("_")[5];
                            path = calledNumber.split("_")[6];
                            fromWhereMobile = calledNumber.split("_")[7];
                            logACallFor = calledNumber.split("_")[8];
                            logAcall_active = "1";
                        }
                    } else {
                        logAcall_active = "0";
                        phoneNumber = calledNumber;
                    }

                } catch (Exception je) {
                    AppUtils.showToast(MainActivity.this, "Please try again later.");
                    je.printStackTrace();
                }

                if (phoneNumber != null && phoneNumber.length() > 0) {
                    try {
                        // The listener is registered before dialing so it sees the state changes
                        // of the call being placed.
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                        WebViewUtils.makeCall(phoneNumber, MainActivity.this);
                    } catch (Exception e) {
                        AppUtils.showToast(MainActivity.this, "No application installed to call.");
                        e.printStackTrace();
                    }
                }
                return true;
            } else if (url.contains("sms:")) {
                WebViewUtils.sendSms(url, MainActivity.this);
                return true;
            } else if (url.contains("mailto:")) {
                WebViewUtils.sendEmail(url, MainActivity.this);
                return true;
            } else if (url.contains("geo")) {
                WebViewUtils.showLocationOnMap(url, MainActivity.this);
                return true;
            } else if (url.contains("importcontacts")) {
                startActivityForResult(new Intent(MainActivity.this, ContactAtivity.class), 7);
                return true;
            } else if (url.contains("GPS")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions();
                } else {
                    getCurrentLocation();
                }
                return true;
            } else if (url.contains("openlink")) {
                WebViewUtils.openLink(url, MainActivity.this);
                return true;
            } else if (url.contains("downloadfile")) {
                downloadFile(url);
                return true;
            } else if (url.contains("downloadzipfile")) {
                downloadZipFile(url);
                return true;
            } else if (url.contains("submitformdata")) {

                WebViewUtils.submitFormData(getFilesDir().getPath(), "data", "{ key: key, value:value}");
                return true;

            } else if (url.contains("http://mobileapp/login.html?changeBuildCode")) {
                AppUtils.saveKey(MainActivity.this.getApplicationContext(), "app_kill", "0");
                AppUtils.saveKey(MainActivity.this, "is_app_logout", "TRUE");
                Intent intent = new Intent(MainActivity.this, CompanyScreen.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                return true;
            } else if (url.contains("http://mobileapp/openLink?openLink=")) {
                String link = url.substring(url.indexOf("openLink=") + 9, url.length());
                if (!link.contains("http") && !link.contains("https")) {
                    link = "http://" + link;
                }
                WebViewUtils.openWebUrl(link, MainActivity.this);
                return true;
            } else if (url.contains("http://mobileapp/userInfo")) {
                String username, password;
                // getQueryParameter returns decoded values, so the credentials are stored exactly
                // as entered.
                Uri uri = Uri.parse(url);
                username = uri.getQueryParameter("userName");
                password = uri.getQueryParameter("password");
                AppUtils.saveKey(MainActivity.this, "username", username);
                AppUtils.saveKey(MainActivity.this, "password", password);
                return true;
            } else if (url.contains("http://mobileapp/downloadDoc?downloadAttachment")) {
                attUrl = url;
                // Permission is requested with code 3 only when neither read nor write storage is
                // granted; if either is held, the download starts at once.
                if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 3);
                    return true;
                } else {
                    openFile(url, "1");
                }
                return true;
            } else if (url.contains("http://mobileapp/downloadDoc?downloadFile")) {
                attUrl = url;
                if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 3);
                    return true;
                } else {
                    openFile(url, "2");
                }
                return true;
            } else if (url.contains("http://mobileapp/getKey?keyName=")) {
                // The key name is the text between the first and second "="; its stored value is
                // shown as a toast, except for "password".
                String data[] = url.split("=");
                String keyName = data[1];
                if (!keyName.equals("password")) {
                    String value = AppUtils.getKey(MainActivity.this.getApplicationContext(), keyName);
                    AppUtils.showToast(MainActivity.this, value);
                }
                return true;
            } else if (url.contains("http://mobileapp/setKey?keyName=")) {
                Uri uri = Uri.parse(url);
                String keyName = uri.getQueryParameter("keyName");
                // The value to store is read from the "token" parameter and saved under the name
                // given in keyName.
                String keyValue = uri.getQueryParameter("token");
                AppUtils.saveKey(MainActivity.this.getApplicationContext(), keyName, keyValue);
                return true;
            } else if (url.contains("/miHome") && url.contains("fromDevice=android")) {
                AppUtils.saveKey(MainActivity.this.getApplicationContext(), "app_dismiss_from_background", "0");
                if (notification_data_for_method_calling != null) {
                    webView.loadUrl("javascript:getNotificationData('" + notification_data_for_method_calling.replaceAll("[']", "") + "')");
                }
                AppUtils.saveKey(MainActivity.this.getApplicationContext(), "app_kill", "1");
                AppUtils.saveKey(MainActivity.this, "is_app_logout", "FALSE");
                return false;
            } else if (url.contains("iphoneLogout")) {
                // Marks the session as logged out, so the next cold start opens login.html with
                // the walkthrough flag; the logout URL itself still loads.
                AppUtils.saveKey(MainActivity.this.getApplicationContext(), "app_kill", "0");
                AppUtils.saveKey(MainActivity.this, "is_app_logout", "TRUE");
                return false;
            } else if (url.contains("invokeTouchId?touchId=yes")) {
                checkMarshmallowConditions();
                return true;
            } else if (url.contains("http://mobileapp/touchIdSetting")) {
                // Uses the flag computed by the last fingerprint check rather than checking the
                // hardware again.
                if (isFingerprintExist.equalsIgnoreCase("0")) {
                    Toast.makeText(getApplicationContext(), "Device doesn't support Touch ID", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, TouchIdSettingsActivity.class);
                    startActivity(intent);
                }
                return true;
            } else {
                return false;
            }
        }


    }

    @JavascriptInterface
    public void testMethod(String text) {
    }

    /**
     * Refreshed from "zipPath" each time a login URL is built.
     */
    private String bundlePath = "";
    private String notification_data_for_method_calling;

    @Override
    public void onBackPressed() {
        // Back navigation is disabled
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Supplies file picking for page file inputs. Both paths save a callback field, launch a
     * chooser with request code 1, and leave the answer to onActivityResult.
     */
    private class CustomChromeClient extends WebChromeClient {

        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is saved before anything can throw, so the catch below can answer and
            // clear it.
            mFilePathCallback = filePathCallback;
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageStorageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                File mediaStorageDir = new File(imageStorageDir.getAbsolutePath()
                        + File.separator + "temp-photos");

                // Create directory if not exists
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }

                // temp-photos is emptied before each pick, so it holds at most the capture from
                // the latest request. If list() returns null, the loop throws and the catch ends
                // the request.
                if (mediaStorageDir.isDirectory()) {
                    String[] children = mediaStorageDir.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(mediaStorageDir, children[i]).delete();
                    }
                }
                // Camera capture image
                List<Intent> allIntents = new ArrayList<>();
                String imageUrl = mediaStorageDir.getAbsolutePath() + File.separator
                        + "I-" + System.currentTimeMillis() + ".jpg";
                // The millisecond timestamp in the name avoids reusing a file name; this URI is
                // what the result handler returns when the camera app sends back no data.
                mCapturedImageURI = Uri.fromFile(new File(imageUrl));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                // Video capture
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // A video output file is set only below Marshmallow. From there on, the video app
                // picks its own location and returns it in the result data.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    String videoUrl = mediaStorageDir.getAbsolutePath()
                            + File.separator + "V-" + System.currentTimeMillis() + ".mp4";
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(videoUrl)));
                }

                // Audio capture
                Intent recordSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

                // File system
                Intent fileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileSelectIntent.setType("*/*");

                // Add all content intents
                allIntents.add(takePictureIntent);
                allIntents.add(takeVideoIntent);
                allIntents.add(recordSoundIntent);

                // Chooser of content intents
                Intent chooserIntent = Intent.createChooser(fileSelectIntent, "Photo chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Intent[0]));

                // Launch the chooser; the result arrives in onActivityResult
                startActivityForResult(chooserIntent, 1);
            } catch (Exception e) {
                e.printStackTrace();
                // No chooser: the request ends empty, so the page can ask again
                filePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
            return true;
        }

        /**
         * Single-URI chooser that WebView versions below Lollipop call. It offers only gallery
         * images and a camera shot, using DCIM/temp-photos.
         */
        public void openFileChooser(
                ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            try {
                mUploadMessage = uploadMsg;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageStorageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);
                File mediaStorageDir = new File(imageStorageDir.getAbsolutePath()
                        + File.separator + "temp-photos");

                // Create directory if not exists
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }

                if (mediaStorageDir.isDirectory()) {
                    String[] children = mediaStorageDir.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(mediaStorageDir, children[i]).delete();
                    }
                }


                // Camera capture image
                String imageUrl = mediaStorageDir.getAbsolutePath() + File.separator
                        + System.currentTimeMillis() + ".jpg";

                mCapturedImageURI = Uri.fromFile(new File(imageUrl));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                // Filesystem.
                Intent fileSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                fileSelectionIntent.setType("image/*");

                // Chooser of filesystem options.
                Intent chooserIntent = Intent.createChooser(fileSelectionIntent, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

                // Launch intent.
                startActivityForResult(chooserIntent, 1);
            } catch (Exception e) {
                e.printStackTrace();
                uploadMsg.onReceiveValue(null);
                mUploadMessage = null;
            }
        }
    }

    /**
     * Stopping marks app_kill "1", so a later cold start opens loginAfterKill.html unless the user
     * has logged out.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppUtils.saveKey(MainActivity.this, "app_kill", "1");
        AppUtils.saveKey(MainActivity.this, "app_dismiss_from_background", "0");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        AppUtils.saveKey(MainActivity.this, "app_kill", "1");
        AppUtils.saveKey(MainActivity.this, "app_dismiss_from_background", "0");

    }

    /**
     * Destruction sets app_dismiss_from_background to "1", while onStop and onRestart set it to
     * "0"; onCreate only logs the value.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.saveKey(MainActivity.this, "app_kill", "1");
        AppUtils.saveKey(MainActivity.this, "app_dismiss_from_background", "1");
    }
}
