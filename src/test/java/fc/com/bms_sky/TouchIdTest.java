/*
 * Robolectric tests of fingerprint login in MainActivity and of TouchIdSettingsActivity. The
 * device helper prepares permission, sensor, enrolled fingers and lock screen, and the
 * invokeTouchId page URL then opens a dialog fragment tagged myFragment. The shadow fingerprint
 * manager makes each scan succeed, fail or error. Tests check the dialog, the next URL sent to the
 * page, toasts, logs and the is_touch_id_enabled key, and the settings screen's switch and labels.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fc.com.bms_sky.views.MainActivity;
import fc.com.bms_sky.views.TouchIdSettingsActivity;
import stubs.AndroidKeyStoreProvider;

public class TouchIdTest extends AppTest {

    /**
     * Grants USE_FINGERPRINT only when asked and never revokes it, so a test that needs it gone
     * denies it first; returns the shadow so scans can be made to succeed or fail.
     */
    private ShadowFingerprintManager device(boolean permission, boolean hardware, int fingers, boolean secureLock) {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        }
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(hardware);
        fingerprints.setDefaultFingerprints(fingers);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLock);
        AndroidKeyStoreProvider.install();
        return fingerprints;
    }

    /**
     * Pending fragment transactions run first, so a just-shown or just-dismissed dialog is seen;
     * null means no dialog is up.
     */
    private static DialogFragment dialog(MainActivity main) {
        main.getFragmentManager().executePendingTransactions();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("myFragment");
    }

    @Test
    public void fingerprintLoginSignsInOnThePage() {
        ShadowFingerprintManager fingerprints = device(true, true, 1, true);
        // The saved login holds &, | and ' so the escaping in the URL below is checked.
        save("app_kill", "1", "USERNAME_PASSWORD", "ann&co|p'w");
        MainActivity main = main().get();
        assertTrue(page(main, "http://mobileapp/invokeTouchId?touchId=yes"));
        DialogFragment dialog = dialog(main);
        assertTrue(dialog.getDialog().isShowing());

        // A failed scan keeps the dialog open and shows a retry message.
        fingerprints.authenticationFails();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Fingerprint not recognized. Try again", shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());

        // Success dismisses the dialog, turns Touch ID on and passes the saved login to
        // createCookie with & and ' escaped as shown.
        fingerprints.authenticationSucceeds();
        assertNull(dialog(main));
        assertEquals("TRUE", key("is_touch_id_enabled"));
        assertEquals("javascript:createCookie('ann&ampco|p&#039w')", lastUrl(main));

        // Without a saved login the page goes on by itself.
        save("USERNAME_PASSWORD", "");
        page(main, "http://mobileapp/invokeTouchId?touchId=yes");
        dialog(main);
        fingerprints.authenticationSucceeds();
        assertEquals("javascript:nextPageFromDevice()", lastUrl(main));
    }

    @Test
    public void fingerprintTurnedOffScansNothingAndLeavesThePage() {
        ShadowFingerprintManager fingerprints = device(true, true, 1, true);
        MainActivity main = main().get();
        // With the fingerprint preference off, the dialog shows the password description;
        // dismissing it leaves the page URL and the Touch ID key unchanged.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.use_fingerprint_to_authenticate_key), false).commit();
        String start = lastUrl(main);
        page(main, "http://mobileapp/invokeTouchId?touchId=yes");
        DialogFragment dialog = dialog(main);
        assertEquals(main.getString(R.string.use_password_description), shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
        dialog.dismiss();
        assertEquals(start, lastUrl(main));
        assertEquals("", key("is_touch_id_enabled"));
    }

    @Test
    public void authenticationErrorReachesMainActivity() {
        device(true, true, 1, true);
        MainActivity main = main().get();
        page(main, "http://mobileapp/invokeTouchId?touchId=yes");
        dialog(main);
        // The shadow keeps the pending callback in a static field; calling it directly delivers a
        // lockout error.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        // The error is logged under the tag TAG, and the key stays unset.
        assertEquals("ERROR on finger print auth: true", ShadowLog.getLogsForTag("TAG").get(ShadowLog.getLogsForTag("TAG").size() - 1).msg);
        assertEquals("", key("is_touch_id_enabled"));
    }

    @Test
    public void deviceChecksExplainWhyThereIsNoFingerprintLogin() {
        String url = "http://mobileapp/invokeTouchId?touchId=yes";
        // With no message keys saved, the default text is shown.
        device(true, false, 0, false);
        MainActivity main = main().get();
        page(main, url);
        assertEquals("Device doesn't support Touch ID", ShadowToast.getTextOfLatestToast());

        // Saved keys replace the default texts; each setup below fixes one more thing, so the
        // toast names the first check still failing.
        save("FP_PERMISSION_NOT_ENABLED", "no permission", "FP_NOT_REGISTERED", "no finger",
                "FP_DOES_NOT_SUPPORT", "no sensor", "FP_LOCKSCREEN_NOT_SETUP", "no lock");
        page(main, url);
        assertEquals("no sensor", ShadowToast.getTextOfLatestToast());
        device(true, true, 0, false);
        page(main, url);
        assertEquals("no finger", ShadowToast.getTextOfLatestToast());
        device(true, true, 1, false);
        page(main, url);
        assertEquals("no lock", ShadowToast.getTextOfLatestToast());
        // device only grants, so the permission is denied here explicitly.
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        device(false, true, 1, true);
        page(main, url);
        assertEquals("no permission", ShadowToast.getTextOfLatestToast());
        // None of these attempts left a dialog open.
        assertNull(dialog(main));
    }

    @Test
    public void reopenedAppAsksForTheFingerprintByItself() {
        device(true, true, 1, true);
        // A killed session that did not log out, with Touch ID on, opens loginAfterKill.html; its
        // page-finished callback then opens the fingerprint dialog with no page request.
        save("app_kill", "1", "is_app_logout", "FALSE", "is_touch_id_enabled", "TRUE");
        MainActivity main = main().get();
        WebView webView = main.findViewById(R.id.webView);
        assertTrue(lastUrl(main).contains("/loginAfterKill.html?"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl(main));
        assertTrue(dialog(main).getDialog().isShowing());
    }

    @Test
    public void touchIdSettingsSaveTheSwitchInThePageLanguage() {
        // Without a sensor the settings page is refused with a toast and nothing is started.
        device(true, false, 0, true);
        page(main().get(), "http://mobileapp/touchIdSetting");
        assertEquals("Device doesn't support Touch ID", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());

        device(true, true, 1, true);
        // The saved JSON supplies the labels, and the switch starts from the saved key.
        save("is_touch_id_enabled", "TRUE", "langArray", "{\"language\":\"fr\",\"logACallMessage\":\"\",\"doneLang\":\"Terminé\",\"settingLang\":\"Réglages\",\"enableTouchIdLang\":\"Activer Touch ID\"}");
        page(main().get(), "http://mobileapp/touchIdSetting");
        TouchIdSettingsActivity settings = Robolectric.buildActivity(TouchIdSettingsActivity.class, nextActivity()).setup().get();
        SwitchCompat touchIdSwitch = settings.findViewById(R.id.touchIDSwitch);
        assertTrue(touchIdSwitch.isChecked());
        assertEquals("Terminé", ((TextView) settings.findViewById(R.id.cancelTextView)).getText().toString());
        assertEquals("Activer Touch ID", ((TextView) settings.findViewById(R.id.enableTouchIDText)).getText().toString());
        // Each toggle writes the key at once.
        touchIdSwitch.setChecked(false);
        assertEquals("FALSE", key("is_touch_id_enabled"));
        touchIdSwitch.setChecked(true);
        assertEquals("TRUE", key("is_touch_id_enabled"));
        settings.findViewById(R.id.cancelTextView).performClick();
        assertTrue(settings.isFinishing());

        // With no language saved, the English labels are used.
        save("langArray", "");
        settings = Robolectric.buildActivity(TouchIdSettingsActivity.class).setup().get();
        assertEquals("Done", ((TextView) settings.findViewById(R.id.cancelTextView)).getText().toString());
        assertEquals("Enable Touch ID", ((TextView) settings.findViewById(R.id.enableTouchIDText)).getText().toString());
    }
}
