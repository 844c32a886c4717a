/*
 * Robolectric tests of sign-up and bundle download: CompanyScreen looks up a company code and
 * opens DownloadActivity, which compares the bundle version, downloads and unpacks the web bundle
 * and opens MainActivity. Tests seed stored keys, drive the screens, then check saved keys, toasts
 * and the activity started next. Network answers arrive on other threads, so results are polled
 * with waitFor. Two tests call RestConnectionUtil and UnZipUtil directly, for separate callbacks
 * per request, bounded stream reading and the refusal of unsafe or wrongly named archives.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import fc.com.bms_sky.utils.RestConnectionUtil;
import fc.com.bms_sky.utils.UnZipUtil;
import fc.com.bms_sky.views.CompanyScreen;
import fc.com.bms_sky.views.DownloadActivity;
import fc.com.bms_sky.views.MainActivity;

public class SignUpAndDownloadTest extends AppTest {

    /**
     * Builds a fresh CompanyScreen, enters the code and taps submit; the outcome shows later as a
     * toast, saved keys or the screen finishing.
     */
    private CompanyScreen submit(String code) {
        CompanyScreen screen = Robolectric.buildActivity(CompanyScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.companyNameField)).setText(code);
        screen.findViewById(R.id.submitBtn).performClick();
        return screen;
    }

    /**
     * Set by launch and by the bundle test, which reads its views.
     */
    private DownloadActivity download;

    /**
     * Builds DownloadActivity, advances the main looper two seconds so posted and delayed work
     * runs, then waits for the activity it opens.
     */
    private Intent launch() throws InterruptedException {
        download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next();
    }

    /**
     * Intents without a component do not end the wait; the first one with a component is returned.
     */
    private Intent next() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    @Test
    public void firstLaunchOpensCompanyScreen() throws Exception {
        // With nothing saved, the app sends the user to CompanyScreen.
        assertEquals(CompanyScreen.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signUpSavesTheCompanyAndOpensTheDownload() throws Exception {
        // A valid code finishes the screen, starts DownloadActivity and saves the code, its site
        // URL and a FALSE QA flag.
        CompanyScreen screen = submit("mbedemo");
        waitFor(screen::isFinishing);
        assertEquals(DownloadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("mbedemo", key("company"));
        assertEquals("http://mbedemo.example/", key("company_url"));
        assertEquals("FALSE", key("is_qa_build"));
    }

    @Test
    public void qaSuffixIsLookedUpWithoutItAndSetsQaMode() throws Exception {
        // Upper-case letters still find the same site; the trailing _qa is dropped for the lookup
        // and sets QA mode.
        waitFor(submit("MBEdemo_qa")::isFinishing);
        assertEquals("http://mbedemo.example/", key("company_url"));
        assertEquals("TRUE", key("is_qa_build"));

        // "_qa" inside the code is no suffix: the code is looked up as it stands.
        submit("mbe_qademo");
        // That lookup fails with one toast, and the QA flag is set back to FALSE.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("FALSE", key("is_qa_build"));
    }

    @Test
    public void signUpErrorsGiveTheirToasts() throws Exception {
        // An empty code and acme are refused at once, each with its own toast; an unknown code
        // fails only after the lookup, so its toast is awaited.
        submit("");
        assertEquals("Please enter Company Code.", ShadowToast.getTextOfLatestToast());
        submit("acme");
        assertEquals("You don't have permission to access the App", ShadowToast.getTextOfLatestToast());
        submit("mbenowhere");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please check the Company code."));

        // Closing the socket leaves a port with nothing listening, so pointing http.proxyPort at
        // it makes the next lookup fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        CompanyScreen screen = submit("mbedemo");
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("Connection failed, Please try again later.", ShadowToast.getTextOfLatestToast());
        // A failed connection keeps the screen open and saves no site URL.
        assertFalse(screen.isFinishing());
        assertEquals("", key("company_url"));
    }

    @Test
    public void answerWithoutAHostIsAConnectionFailure() {
        CompanyScreen screen = Robolectric.buildActivity(CompanyScreen.class).setup().get();
        // Answers reported as successful but holding no usable host are still connection failures,
        // each with its own toast.
        screen.onResponse("no host here", true);
        assertEquals("Connection failed, Please try again later.", ShadowToast.getTextOfLatestToast());
        screen.onResponse("$$", true);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void newBundleIsDownloadedUnpackedAndOpened() throws Exception {
        // A stale saved version makes DownloadActivity fetch a new bundle.
        save("company", "mbedemo", "company_url", "http://mbedemo.example/", "is_qa_build", "FALSE", "token", "tok1", "zipVersion", "old");
        download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // One main-thread task at a time, until the version answer has started the download.
        View downloading = download.findViewById(R.id.downloadingLayout);
        // Up to 1500 steps of 10 ms each, about 15 seconds, before the check below fails.
        for (int i = 0; i < 1500 && downloading.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, downloading.getVisibility());
        // Until the new bundle is unpacked, the old version stays the saved one.
        assertEquals("old", key("zipVersion"));
        // MainActivity opens after the unpack: the progress bar reads 100, both login pages exist,
        // the zip is gone, and the folder path, a fingerprint message and a 16-character version
        // are saved.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBar)).getProgress());
        File bundle = new File(app.getFilesDir(), "MobileApp");
        assertTrue(new File(bundle, "login.html").isFile());
        assertTrue(new File(bundle, "loginAfterKill.html").isFile());
        assertFalse(new File(app.getFilesDir(), "data.zip").exists());
        assertEquals(bundle.getPath(), key("zipPath"));
        assertEquals("Register a fingerprint in Settings first", key("FP_NOT_REGISTERED"));
        String version = key("zipVersion");
        assertEquals(16, version.length());

        // A MainActivity built now starts from the unpacked login page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///" + bundle + "/login.html?deviceToken=tok1&appUrl=http://mbedemo.example/&fromQA=FALSE", lastUrl(main));

        // The same version on the next launch goes straight on, with no download.
        new File(bundle, "login.html").delete();
        // The deleted page stays missing, which shows that the relaunch did not unpack again.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(new File(bundle, "login.html").exists());
        assertEquals(version, key("zipVersion"));
    }

    @Test
    public void serverErrorReturnsToCompanyScreenAndForgetsTheCompany() throws Exception {
        // A site URL whose version request fails sends the user back to CompanyScreen and clears
        // the company, its code value and the saved version.
        save("company", "mbedemo", "company_code_value", "1", "zipVersion", "old", "company_url", "http://mbedemo.example/missing");
        assertEquals(CompanyScreen.class.getName(), launch().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops!! There is no service."));
        assertEquals("", key("company") + key("company_code_value") + key("zipVersion"));
    }

    @Test
    public void requestsThroughOneUtilityKeepTheirOwnAnswers() throws Exception {
        RestConnectionUtil util = new RestConnectionUtil(app);
        String[] answers = new String[2];
        // Two requests share one util; each callback must get its own answer.
        util.getRequest("http://mbedemo.example/resource/mobileservices/getZipVersion", (response, status) -> answers[0] = status + " " + response);
        util.getRequest("http://mbedemo.example/missing", (response, status) -> answers[1] = status + " " + response);
        // Both requests are answered before either callback runs.
        CountDownLatch bothDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(bothDone::countDown);
        bothDone.await();
        // waitFor still covers callbacks delivered after the requests finish.
        waitFor(() -> answers[1] != null);
        assertTrue(answers[0], answers[0].startsWith("true {\"zip_version\":"));
        assertEquals("false Oops!! There is no service. Please contact ExampleCorp support.", answers[1]);

        // readIt reads at most the given length: 3 from abcdef gives abc, and asking a 3-character
        // stream for 10 gives abc with nothing added.
        assertEquals("abc", util.readIt(new ByteArrayInputStream("abcdef".getBytes()), 3));
        assertEquals("abc", util.readIt(new ByteArrayInputStream("abc".getBytes()), 10));
    }

    @Test
    public void unzipRefusesEntriesLeavingItsFolderAndNamesOtherThanZip() throws Exception {
        File dir = new File(app.getFilesDir(), "out");
        File zip = new File(app.getFilesDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This entry name climbs out of the target folder; unZipFile returns 0 and writes
            // nothing beside the folder.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }
        assertEquals(0, UnZipUtil.unZipFile(zip.getPath(), dir.getPath()));
        assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());

        // The same archive under a .jar name is refused with 0 as well.
        File renamed = new File(app.getFilesDir(), "evil.jar");
        zip.renameTo(renamed);
        assertEquals(0, UnZipUtil.unZipFile(renamed.getPath(), dir.getPath()));
    }
}
