/*
 * Entry screen that takes a company code, resolves it to a host name over HTTP and, on success,
 * stores the code and host and opens DownloadActivity. onCreate binds the views, starts the
 * registration service, restores any saved code, requests storage and audio permissions on Android
 * 6 and later, and loads a bundled HTML page into a WebView that does not follow links. A submit
 * tap checks connectivity, the app package and the code prefix, records QA mode, shows a blocking
 * loader and posts the lookup. onResponse hides the loader, parses the reply and either saves the
 * result and moves on or shows a toast. The loader dialog is created on the first submit and
 * reused after that.
 */
package fc.com.bms_sky.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import fc.com.bms_sky.R;
import fc.com.bms_sky.gcm.RegistrationIntentService;
import fc.com.bms_sky.utils.AppUtils;
import fc.com.bms_sky.utils.RestConnectionUtil;

public class CompanyScreen extends Activity implements View.OnClickListener, RestConnectionUtil.ResponseListener {
    /**
     * Shows the bundled company-code page configured in initWebView.
     */
    WebView webView;
    private Button submitBtn;
    private ProgressDialog progressDialog;
    private EditText companyNameField;
    private RelativeLayout mainLayout;
    /**
     * Request code sent with the storage and audio permission request in checkPermissions.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Zip version read from the "zipVersion" key when the views are bound.
     */
    String savedZipVersion;

    //Initialize objects,do runtime permission checks for Android6
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_screen);
        findView();

        // checkSelfPermission and requestPermissions exist only from API 23, so the runtime check
        // runs only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions();

        // The page comes from the app's assets, so the file-URL access settings in initWebView
        // apply to it.
        initWebView("file:///android_asset/company_code/company_code.html");
    }

    // Bind views, start registration and restore the saved company code
    private void findView() {
        webView = findViewById(R.id.webView);
        submitBtn = findViewById(R.id.submitBtn);
        companyNameField = findViewById(R.id.companyNameField);
        mainLayout = findViewById(R.id.mainLayout);
        submitBtn.setOnClickListener(this);

        // The registration service is started each time this screen is created, whatever the
        // company code is.
        startService(new Intent(this, RegistrationIntentService.class));

        // Restores the last saved company code so the user can resubmit without retyping it.
        String companyName = AppUtils.getKey(this, "company");
        if (companyName.length() != 0 || !companyName.equals("")) {
            companyNameField.setText(companyName);
        }
        savedZipVersion = AppUtils.getKey(this, "zipVersion");

        // A touch anywhere on the root layout hides the keyboard.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                // Returning false leaves the touch unconsumed, so other handlers still receive it.
                return false;
            }
        });
    }

    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //init webview, load common page from asset
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView(String url) {
        try {
            // JavaScript plus file, content and cross-origin file-URL access let the local page
            // run its scripts and load neighbouring asset files. Any exception during setup is
            // printed, and the screen continues without the page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.setWebChromeClient(new WebChromeClient());
            // CustomWebViewClient returns true for every URL override, so links and redirects
            // inside the page do not navigate away.
            CustomWebViewClient client = new CustomWebViewClient();
            webView.setWebViewClient(client);
            // Exposes a JavaScriptInterface holding this activity to page scripts under the name
            // "MyAndroid".
            webView.addJavascriptInterface(new JavaScriptInterface(this), "MyAndroid");
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Runtime permission. For android 6 and later.
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        try {
            int hasReadExternalStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasRecordAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

            // If any one of the three permissions is denied, all three are requested together in
            // one request.
            if (hasReadExternalStoragePermission == PackageManager.PERMISSION_DENIED || hasWriteExternalStoragePermission == PackageManager.PERMISSION_DENIED || hasRecordAudioPermission == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Offline taps do nothing at all: no toast is shown and no request is made.
        if (v == submitBtn && AppUtils.isConnected(this)) {
            String appPackage = getApplicationContext().getPackageName();
            if (companyNameField.getText() != null && companyNameField.getText().length() > 0) {
                // The code is lowercased before the prefix and suffix checks, so "ABC_QA" and
                // "abc_qa" are handled the same way.
                String company = companyNameField.getText().toString().toLowerCase();

                // Only this application's own package combined with a code that starts with the
                // fixed prefix may continue. Any other code gets the no-permission toast.
                if (appPackage.equalsIgnoreCase("fc.com.bms_sky") && company.startsWith("mbe")) {

                    //Check QA/PROD mode
                    if(company.contains("_qa")){
                        String subStr = company.substring(company.length() - 3);
                        if (subStr.equalsIgnoreCase("_qa")) {
                            company = company.substring(0, company.length() - 3);
                            AppUtils.saveKey(CompanyScreen.this, "is_qa_build", "TRUE");
                        } else {
                            AppUtils.saveKey(CompanyScreen.this, "is_qa_build", "FALSE");
                        }
                    } else {
                        AppUtils.saveKey(CompanyScreen.this, "is_qa_build", "FALSE");
                    }

                    // The loader is non-cancelable and stays up until onResponse hides it.
                    showLoader(this);
                    // Getting the host name for the companyCode.
                    String companyCode = company.replace(" ", "%20");
                    RestConnectionUtil connectionUtil = new RestConnectionUtil(CompanyScreen.this);
                    String url = "http://lookup.example/acctual/actualHostName1.jsp?hostName=" + companyCode;
                    // This activity is the ResponseListener, so the reply comes back in
                    // onResponse.
                    connectionUtil.postRequest(url, this);
                } else {
                    AppUtils.showToast(CompanyScreen.this, "You don't have permission to access the App");
                }
            } else {
                AppUtils.showToast(CompanyScreen.this, "Please enter Company Code.");
            }
        }
    }

    //Company Code validation callback
    @Override
    public void onResponse(String response, Boolean status) {
        // The loader is hidden first, so every outcome, including failures, releases the blocking
        // dialog.
        hideLoader();
        if (status) {
            if (response != null) {

                // A reply containing "$null/$" means the code was not recognised.
                if (!response.contains("$null/$")) {
                    try {
                        // The reply is trimmed and split on '$', and the second piece is the host.
                        // For example, "x$abc$" splits into ["x", "abc"], which gives the host
                        // "abc".
                        String[] hostNames = response.trim().split("\\$");

                        if (hostNames != null && hostNames[1] != null && hostNames[1].length() > 0) {

                            String hostName = hostNames[1].trim();

                            // company_code_value is "1" when the submitted code equals the
                            // previously saved one, ignoring case, and empty otherwise.
                            String existingCode = AppUtils.getKey(CompanyScreen.this, "company");

                            // The stored code is the field text trimmed but not lowercased, and it
                            // keeps any "_qa" suffix. This differs from the code that was sent in
                            // the lookup.
                            String cCode = companyNameField.getText().toString().trim();
                            if (existingCode.equalsIgnoreCase(cCode)) {
                                AppUtils.saveKey(CompanyScreen.this, "company_code_value", "1");
                            } else {
                                AppUtils.saveKey(CompanyScreen.this, "company_code_value", "");
                            }

                            //Saving the company and url
                            AppUtils.saveKey(CompanyScreen.this, "company", cCode);
                            AppUtils.saveKey(CompanyScreen.this, "company_url", hostName);

                            //launch download screen
                            startActivity(new Intent(CompanyScreen.this, DownloadActivity.class));
                            // The fade animations replace the default transition into the download
                            // screen.
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            // Finishing removes this screen from the back stack, so Back from the
                            // download screen does not come here.
                            finish();
                        } else {
                            AppUtils.showToast(CompanyScreen.this, "Connection failed, Please try again later.");
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or saving falls back to the same
                        // connection-failed toast.
                        AppUtils.showToast(CompanyScreen.this, "Connection failed, Please try again later.");
                    }
                } else {
                    AppUtils.showToast(CompanyScreen.this, "Please check the Company code. If it is correct then please try after sometime.");
                }
            } else {
                AppUtils.showToast(CompanyScreen.this, "Connection failed, Please try again later.");
            }
        } else {
            // On a failed request the listener's response text is shown as the message.
            AppUtils.showToast(CompanyScreen.this, response);
        }
    }

    //Loader helpers.
    /*show loader*/
    public void showLoader(Context context) {
        // The dialog is created lazily and reused on later submits. After it is shown, its content
        // is replaced by the custom progress layout, and Back cannot dismiss it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.show();
        progressDialog.setMessage("Loading...");
        progressDialog.setContentView(R.layout.progress);
        progressDialog.setCancelable(false);
    }

    /*hide loader*/
    public void hideLoader() {
        // Does nothing if no loader has ever been created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //hide title bar and status bar
    public void hideTitleBar() {
        // Window features have to be requested before setContentView, so this has to run before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //Custom webview client that blocks navigation away from the loaded page
    private class CustomWebViewClient extends WebViewClient implements DownloadListener {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView does not load the requested URL, so the current
            // page stays.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        }
    }

    /**
     * Object exposed to page scripts; it keeps the context it is given, which is this activity in
     * initWebView.
     */
    public class JavaScriptInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }
    }
}
