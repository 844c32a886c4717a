/*
 * Base for the app's Robolectric tests. Each test starts CompanyServer first, then uses these
 * helpers to seed saved keys, open MainActivity, feed URLs to its WebViewClient, and read what was
 * loaded or started. waitFor bridges work on background threads and on the main looper by idling
 * the looper in small steps.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fc.com.bms_sky.utils.AppUtils;
import fc.com.bms_sky.views.MainActivity;
import stubs.CompanyServer;

/** Runs the app under Robolectric against the company server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        CompanyServer.start();
    }

    /** Lets background work finish and the main looper run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds by failing the assertion below instead of looping forever.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
            // Idling runs posted main-thread callbacks, such as the results of background tasks,
            // and the short sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Arguments come in key, value pairs; an odd count would index past the end of the array.
     */
    protected void save(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            AppUtils.saveKey(app, keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    protected String key(String name) {
        return AppUtils.getKey(app, name);
    }

    /**
     * Each call pops the next started activity, or yields null when none is left.
     */
    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** MainActivity of a signed-up company, as DownloadActivity opens it. */
    protected ActivityController<MainActivity> main() {
        save("company_url", "http://mbedemo.example/", "zipPath", app.getFilesDir() + "/MobileApp", "is_qa_build", "FALSE");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The page opens a URL: MainActivity's WebViewClient decides. */
    protected static boolean page(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.webView);
        // True means the app handled the URL itself instead of letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
