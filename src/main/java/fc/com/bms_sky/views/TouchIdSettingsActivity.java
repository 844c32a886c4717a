/*
 * Shows a single switch that turns fingerprint login on or off, stored under is_touch_id_enabled
 * as the string "TRUE" or "FALSE". Labels come from the cached langArray JSON when it has
 * non-empty values, and fall back to string resources otherwise. The cancel text view, labelled as
 * "done", closes the screen; the switch saves each change immediately, so there is nothing to
 * confirm.
 */
package fc.com.bms_sky.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import fc.com.bms_sky.R;
import fc.com.bms_sky.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchIdSettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView cancelTextView, doneTextView, enableTouchIDText;
    private SwitchCompat touchIDSwitch;
    private String settingLang, enableTouchIdLang, language, doneLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_id_settings);

        enableTouchIDText = findViewById(R.id.enableTouchIDText);
        cancelTextView = findViewById(R.id.cancelTextView);
        doneTextView = findViewById(R.id.doneTextView);
        touchIDSwitch = findViewById(R.id.touchIDSwitch);

        touchIDSwitch.setOnCheckedChangeListener(TouchIdSettingsActivity.this);
        cancelTextView.setOnClickListener(TouchIdSettingsActivity.this);
        // This must run before the labels are set, because it fills doneLang and enableTouchIdLang
        // from the cached JSON.
        getLanguageJson();

        if(doneLang == null){
            doneLang = "";
        }

        if (doneLang != null && !(doneLang.equalsIgnoreCase(""))) {
            cancelTextView.setText(doneLang);
        } else {
            cancelTextView.setText(R.string.done);
        }

        if (enableTouchIdLang != null && !(enableTouchIdLang.equalsIgnoreCase(""))) {
            enableTouchIDText.setText(enableTouchIdLang);
        } else {
            enableTouchIDText.setText(R.string.enable_touch_id);
        }

        String touchIdEnabled = AppUtils.getKey(TouchIdSettingsActivity.this, "is_touch_id_enabled");
        Log.e("LOG", "IS_TOUCH_ID_ENABLED: " + touchIdEnabled);
        // Only a case-insensitive "TRUE" turns the switch on; any other stored value leaves it
        // off. The listener is already attached, so this setChecked can fire onCheckedChanged,
        // which writes back the same value.
        if(touchIdEnabled.equalsIgnoreCase("TRUE")){
            touchIDSwitch.setChecked(true);
        } else {
            touchIDSwitch.setChecked(false);
        }
    }

    public void getLanguageJson(){
        String languageJson = AppUtils.getKey(TouchIdSettingsActivity.this, "langArray");
        // Parsing is skipped both for an empty value and for the literal text "null".
        if(!(languageJson.equalsIgnoreCase("")) && !(languageJson.equalsIgnoreCase("null"))){
            try {
                // getString throws on the first missing key and the catch leaves any later fields
                // null. For example, if settingLang is absent, doneLang is still set but
                // enableTouchIdLang stays null, so its label falls back to the resource.
                JSONObject jsonObject = new JSONObject(languageJson);
                language =  jsonObject.getString("language");
                jsonObject.getString("logACallMessage");
                doneLang = jsonObject.getString("doneLang");
                settingLang = jsonObject.getString("settingLang");
                enableTouchIdLang = jsonObject.getString("enableTouchIdLang");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.cancelTextView){
            TouchIdSettingsActivity.this.finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(compoundButton.getId() == R.id.touchIDSwitch){
            if(!isChecked){
                AppUtils.saveKey(TouchIdSettingsActivity.this, "is_touch_id_enabled", "FALSE");
            } else {
                AppUtils.saveKey(TouchIdSettingsActivity.this, "is_touch_id_enabled", "TRUE");
            }
        }
    }
}
