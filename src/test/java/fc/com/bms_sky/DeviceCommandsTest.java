/*
 * Drives MainActivity's URL handling for device commands. Each case feeds a URL to the
 * WebViewClient and checks one of four things: the intent started, the dialog shown after a call,
 * the URL then loaded, or the file written. Downloads finish off the main thread, so they are
 * waited on through their toasts. Tel URLs that carry underscore-separated fields lead to a
 * log-a-call dialog once the call has ended and the activity resumes.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fc.com.bms_sky.views.MainActivity;

public class DeviceCommandsTest extends AppTest {

    /** The page dials the URL, the call goes off-hook and ends, and the user comes back to the app. */
    private Dialog callAndReturn(ActivityController<MainActivity> main, String telUrl) {
        assertTrue(page(main.get(), telUrl));
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the digits before the first underscore are dialed; the remaining fields feed the
        // log URL.
        assertEquals("tel:5551234", dial.getDataString());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then idle is the ended call the app watches for; the pause and resume
        // that follow let onResume act on it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        main.pause().resume();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void callWithLogACallAsksAfterTheCallAndYesOpensTheLogPage() {
        ActivityController<MainActivity> main = main();
        // The fields after the number map into the log URL as name Ann Lee (percent-decoded),
        // fromPrimaryInfo 1, leadId 42, moduleId 7, leadIds 42,43 and logACallFor FS.
        Dialog dialog = callAndReturn(main, "tel:5551234_Ann%20Lee_1_42_7_42,43_FS");
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to log the last call to Ann Lee?", text(dialog, R.id.headerMessageText));
        assertEquals("YES", text(dialog, R.id.btn_yes));
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        // The FS URL has empty deviceToken and fromDevice values and a blank leadName, unlike the
        // FIM form below, which shows null for both.
        assertEquals("http://mbedemo.example/control/mobile/miHome?siteUser=false&deviceToken=&fromDevice=#/fsLogACall?leadId=42&moduleId=7&leadIds=42,43&fromPrimaryInfo=1&fromBatch=yes&logACallFor=FS&leadName=", lastUrl(main.get()));
    }

    @Test
    public void fimAndMuEntityCallsOpenTheirLogPages() {
        ActivityController<MainActivity> main = main();
        // Fields here map to path p1, fno f9, moduleKey mk, franchiseeNoList f9,f10, status open
        // and logACallFor FIM, with entityID left empty.
        callAndReturn(main, "tel:5551234_Bob_p1_f9_mk_f9,f10_open_FIM").findViewById(R.id.btn_yes).performClick();
        assertEquals("http://mbedemo.example/control/mobile/miHome?siteUser=false&deviceToken=null&fromDevice=null#/fimLogACall?path=p1&fno=f9&entityID=&moduleKey=mk&status=open&franchiseeNoList=f9,f10&logACallFor=FIM", lastUrl(main.get()));

        // Here e5 becomes entityID, e5,e6 entityList, mu3 muID, f9 franchiseeNo and p2 path; the
        // field list does not appear in the URL, and muOwnerList stays empty.
        callAndReturn(main, "tel:5551234_Bob_e5_e5,e6_mu3_f9_p2_list_MUEntity").findViewById(R.id.btn_yes).performClick();
        assertEquals("http://mbedemo.example/control/mobile/miHome?siteUser=false&deviceToken=null&fromDevice=null#/fimLogACall?entityID=e5&entityList=e5,e6&muOwnerList=&muID=mu3&franchiseeNo=f9&logACallFor=MUEntity&path=p2", lastUrl(main.get()));
    }

    @Test
    public void logACallDialogSpeaksThePageLanguageAndNoOnlyCloses() {
        ActivityController<MainActivity> main = main();
        String before = lastUrl(main.get());
        // The JSON supplies the dialog text; the yes and no labels follow the language code de,
        // since the JSON holds neither.
        main.get().setLanguageArrayFromJs("{\"language\":\"de\",\"logACallMessage\":\"Letzten Anruf protokollieren für\",\"doneLang\":\"Fertig\",\"settingLang\":\"Einstellungen\",\"enableTouchIdLang\":\"Touch ID\"}");
        Dialog dialog = callAndReturn(main, "tel:5551234_Ann%20Lee_1_42_7_42,43_FS");
        // The message is the page's text, a space, the decoded name and a question mark.
        assertEquals("Letzten Anruf protokollieren für Ann Lee?", text(dialog, R.id.headerMessageText));
        assertEquals("JA", text(dialog, R.id.btn_yes));
        assertEquals("NEIN", text(dialog, R.id.btn_no));
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(before, lastUrl(main.get()));
    }

    @Test
    public void plainCallDialsWithoutAskingToLogIt() {
        assertNull(callAndReturn(main(), "tel:5551234"));
    }

    @Test
    public void smsMailMapAndLinksStartTheirIntents() {
        MainActivity main = main().get();
        String[][] cases = {
                {"sms:5551234", Intent.ACTION_VIEW, "sms:5551234"},
                {"mailto:ann@example.org", Intent.ACTION_SENDTO, "mailto:ann@example.org"},
                {"geo:52.52,13.405", Intent.ACTION_VIEW, "geo:52.52,13.405"},
                {"http://mobileapp/openlink?url=https%3A%2F%2Fexample.org%2Fa", Intent.ACTION_VIEW, "https://example.org/a"},
                {"http://mobileapp/openLink?openLink=example.org", Intent.ACTION_VIEW, "http://example.org"},
        };
        for (String[] c : cases) {
            assertTrue(page(main, c[0]));
            Intent intent = nextActivity();
            assertEquals(c[0], c[1], intent.getAction());
            assertEquals(c[0], c[2], intent.getDataString());
        }
    }

    @Test
    public void downloadsLandAndSaySo() throws Exception {
        MainActivity main = main().get();
        page(main, "http://mobileapp/downloadfile?url=http://mbedemo.example/visit_notes.txt");
        // Downloads run in the background, so the toast count is what marks completion.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
        // The file is named after the last path segment of the URL.
        assertTrue(new File(app.getFilesDir(), "visit_notes.txt").isFile());

        page(main, "http://mobileapp/downloadzipfile?url=http://mbedemo.example/MobileApp.zip");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Zip file Downloaded", ShadowToast.getTextOfLatestToast());
        // The archive is unpacked into a MobileApp folder beside it in the app's files.
        assertTrue(new File(app.getFilesDir(), "MobileApp/login.html").isFile());
        // Each is fetched once, into the app's files only.
        assertFalse(new File(app.getFilesDir(), "test dir").exists());
    }

    @Test
    public void missingDownloadsSayTheyFailed() throws Exception {
        MainActivity main = main().get();
        page(main, "http://mobileapp/downloadfile?url=http://mbedemo.example/none.txt");
        page(main, "http://mobileapp/downloadzipfile?url=http://mbedemo.example/none.zip");
        // Both downloads run at once and may finish in either order, so each toast is checked by
        // presence.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast("Unable to download file"));
        assertTrue(ShadowToast.showedToast("Unable to download zip file"));
        assertFalse(ShadowToast.showedToast("File Downloaded"));
        assertFalse(ShadowToast.showedToast("Zip file Downloaded"));
    }

    @Test
    public void submittedFormDataIsWritten() throws Exception {
        MainActivity main = main().get();
        assertTrue(page(main, "http://mobileapp/submitformdata"));
        // The URL carries no data; the file named data in the app's files folder gets the fixed
        // text shown.
        assertEquals("{ key: key, value:value}", new String(Files.readAllBytes(new File(app.getFilesDir(), "data").toPath())));
    }
}
