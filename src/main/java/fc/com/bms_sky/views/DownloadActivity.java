/*
 * Acts as a startup screen: two seconds after creation it starts the registration service and
 * reads the stored company URL. With no URL it goes to CompanyScreen; otherwise it asks the server
 * for the current zip version. If the saved version matches, it opens MainActivity; if not, it
 * downloads the company's MobileApp.zip with progress shown, records the new version and path, and
 * then opens MainActivity. Every failure path goes through redirectCompanyScreen, which clears the
 * stored company keys and zipVersion. The companyUrl field is set by initialCheck and reused by
 * the download and the retry button.
 */
package fc.com.bms_sky.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fc.com.bms_sky.R;
import fc.com.bms_sky.gcm.RegistrationIntentService;
import fc.com.bms_sky.utils.AppUtils;
import fc.com.bms_sky.utils.DownloadCallback;
import fc.com.bms_sky.utils.DownloadZipFileUtil;
import fc.com.bms_sky.utils.RestConnectionUtil;

import org.json.JSONObject;

public class DownloadActivity extends Activity implements View.OnClickListener, RestConnectionUtil.ResponseListener{

    private LinearLayout loadingLayout, downloadingLayout;
    private ProgressBar progressBar;
    private TextView errorMsg;
    private Button retryBtn;
    /**
     * Holds the base URL for both the version request and the zip download; it stays null until
     * initialCheck runs.
     */
    private String companyUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        errorMsg = findViewById(R.id.errorMsg);
        progressBar = findViewById(R.id.progressBar);
        loadingLayout = findViewById(R.id.loadingLayout);
        downloadingLayout = findViewById(R.id.downloadingLayout);

        retryBtn = findViewById(R.id.retry_btn);
        retryBtn.setVisibility(View.INVISIBLE);
        retryBtn.setOnClickListener(this);

        loadingLayout.setVisibility(View.VISIBLE);
        downloadingLayout.setVisibility(View.INVISIBLE);
        errorMsg.setVisibility(View.INVISIBLE);

        // The check runs two seconds after creation, so the loading layout shown above stays on
        // screen for at least that long.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run(){
              initialCheck();
            }
        }, 2000);
    }

    private void initialCheck(){
        Intent intent = new Intent(DownloadActivity.this, RegistrationIntentService.class);
        startService(intent);
        // An empty string counts the same as no value, so either one sends the user to pick a
        // company.
        companyUrl = AppUtils.getKey(DownloadActivity.this, "company_url");
        if(companyUrl != null && companyUrl.length() > 0){
            downloadData(companyUrl);
        } else{
            startActivity(new Intent(DownloadActivity.this, CompanyScreen.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Finishing removes this screen from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }
    }

    private void downloadData(String url){
        // When there is no connection, no request is made at all and the stored company data is
        // cleared at once.
        if(AppUtils.isConnected(DownloadActivity.this)){
            loadingLayout.setVisibility(View.VISIBLE);
            errorMsg.setVisibility(View.INVISIBLE);
            retryBtn.setVisibility(View.INVISIBLE);

            RestConnectionUtil connectionUtil = new RestConnectionUtil(DownloadActivity.this);
            // Both this endpoint and the zip URL are built by appending straight onto companyUrl,
            // so the stored value must end with a path separator.
            connectionUtil.getRequest(url+"resource/mobileservices/getZipVersion", DownloadActivity.this);
        } else {
            AppUtils.showToast(DownloadActivity.this, "Connection failed, Please try again later.");
            redirectCompanyScreen();
        }
    }

    @Override
    public void onResponse(String response, Boolean status) {
        // A false status is treated as an error whose message is in response, and that text is
        // shown as the toast.
        if(status){
            if(response != null){
                try{
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.e("TAG", "jsonResponse: " + response);
                    String savedZipVersion = AppUtils.getKey(DownloadActivity.this, "zipVersion");
                    String newZipVersion = jsonResponse.getString("zip_version");

                    if(jsonResponse.has("touchIdMessageAndroid")){
                        AppUtils.saveKey(DownloadActivity.this, "touchIdMessageAndroid", jsonResponse.getString("touchIdMessageAndroid"));
                    }
                    // These lookups, including defaultTenantLanguage, all need their keys, because
                    // getString throws when a key is missing and the catch then redirects to the
                    // company screen.
                    if(jsonResponse.has("FP_PERMISSION_NOT_ENABLED")){
                        String permNotEnabled = jsonResponse.getString("FP_PERMISSION_NOT_ENABLED");
                        jsonResponse.getString("defaultTenantLanguage");
                        String fpNotRegistered = jsonResponse.getString("FP_NOT_REGISTERED");
                        String fpNotSupport = jsonResponse.getString("FP_DOES_NOT_SUPPORT");
                        String fpLockScreenNotsetup = jsonResponse.getString("FP_LOCKSCREEN_NOT_SETUP");

                        AppUtils.saveKey(DownloadActivity.this, "FP_PERMISSION_NOT_ENABLED", permNotEnabled);
                        AppUtils.saveKey(DownloadActivity.this, "FP_NOT_REGISTERED", fpNotRegistered);
                        AppUtils.saveKey(DownloadActivity.this, "FP_DOES_NOT_SUPPORT", fpNotSupport);
                        AppUtils.saveKey(DownloadActivity.this, "FP_LOCKSCREEN_NOT_SETUP", fpLockScreenNotsetup);
                    }

                    Log.e("TAG", "savedZipVersion: " + savedZipVersion +" newZipVersion: " + newZipVersion);
                    // The comparison ignores case, so saved "V2" and returned "v2" count as
                    // current and skip the download.
                    if(savedZipVersion.equalsIgnoreCase(newZipVersion)){
                        startActivity(new Intent(DownloadActivity.this, MainActivity.class));
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    } else {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        downloadingLayout.setVisibility(View.VISIBLE);
                        // The archive is written to data.zip in the app's private files directory,
                        // and the progress bar is passed in so the utility can update it.
                        new DownloadZipFileUtil(DownloadActivity.this, companyUrl+"MobileApp.zip", getFilesDir().getPath() + "/data.zip", progressBar, new DownloadCallback() {
                            @Override
                            public void onDownloadZipCompleted(boolean result, String response) {
                                // The new version counts only once its bundle is unpacked
                                if (result) {
                                    AppUtils.saveKey(DownloadActivity.this, "zipVersion", newZipVersion);
                                }
                                onDownloadCompleted(result, response);
                            }
                        } ).execute();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(DownloadActivity.this, "Please try again later.");
                    redirectCompanyScreen();
                }
            }
        } else {
            AppUtils.showToast(DownloadActivity.this, response);
            redirectCompanyScreen();
        }
    }

    /**
     * On success the message carries the location of the unpacked content, and it is saved as
     * zipPath for later screens; on failure it is shown to the user.
     */
    public void onDownloadCompleted(boolean status, String message) {
        if(status){
            AppUtils.saveKey(DownloadActivity.this, "zipPath", message);
            startActivity(new Intent(DownloadActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else {
            AppUtils.showToast(DownloadActivity.this, message);
            redirectCompanyScreen();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == retryBtn){
            // The retry reuses the URL loaded by initialCheck rather than reading preferences
            // again.
            downloadData(companyUrl);
        }
    }

    public void redirectCompanyScreen(){
        AppUtils.removeKey(DownloadActivity.this, "company_code_value");
        AppUtils.removeKey(DownloadActivity.this, "company");
        // Removing zipVersion means the next successful version check cannot match, so the bundle
        // is downloaded again.
        AppUtils.removeKey(DownloadActivity.this, "zipVersion");
        startActivity(new Intent(DownloadActivity.this, CompanyScreen.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

}
