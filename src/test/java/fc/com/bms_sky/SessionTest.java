/*
 * Robolectric tests of MainActivity's session handling, built on the AppTest helpers save, key,
 * main, page, lastUrl, nextActivity and waitFor. Each test seeds stored keys, then drives the
 * activity through a page URL, a JavaScript interface call or a WebView client callback. It then
 * checks the saved keys, the loaded URL, the started intent, toasts and dialogs. Downloads finish
 * on other threads, so those tests poll with waitFor before asserting. One test runs a local HTTP
 * server that records the cookie each download sends and checks that the cookie value never
 * reaches the log.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import fc.com.bms_sky.utils.AppUtils;
import fc.com.bms_sky.utils.DownloadAttachmentTask;
import fc.com.bms_sky.utils.DownloadFileTask;
import fc.com.bms_sky.views.CompanyScreen;
import fc.com.bms_sky.views.MainActivity;
import stubs.MediaProviderStub;

public class SessionTest extends AppTest {

    @Test
    public void startPageFollowsTheSessionState() {
        // The start page is a login page in the MobileApp folder under the files directory, with
        // the device token, site URL and QA flag as query parameters.
        save("token", "tok1");
        String bundle = "file:///" + app.getFilesDir() + "/MobileApp/";
        assertEquals(bundle + "login.html?deviceToken=tok1&appUrl=http://mbedemo.example/&fromQA=FALSE", lastUrl(main().get()));
        // After a kill without logout, loginAfterKill.html is chosen instead of login.html.
        save("app_kill", "1", "is_app_logout", "FALSE");
        assertEquals(bundle + "loginAfterKill.html?deviceToken=tok1&appUrl=http://mbedemo.example/&fromQA=FALSE", lastUrl(main().get()));
        // Once the logout flag is TRUE, login.html returns, with walkthrough=YES inserted before
        // fromQA.
        save("is_app_logout", "TRUE");
        assertEquals(bundle + "login.html?deviceToken=tok1&appUrl=http://mbedemo.example/&walkthrough=YES&fromQA=FALSE", lastUrl(main().get()));
    }

    @Test
    public void loginLogoutAndChangeOfCompanyKeepTheirState() {
        MainActivity main = main().get();
        // Loading the site's home page sets app_kill to 1 and is_app_logout to FALSE; page returns
        // false for the site's URLs and true for the mobileapp URLs below.
        assertFalse(page(main, "http://mbedemo.example/control/mobile/miHome?fromDevice=android"));
        assertEquals("1", key("app_kill"));
        assertEquals("FALSE", key("is_app_logout"));

        // The logout page flips both flags back.
        assertFalse(page(main, "http://mbedemo.example/control/iphoneLogout"));
        assertEquals("0", key("app_kill"));
        assertEquals("TRUE", key("is_app_logout"));

        // A change of company finishes MainActivity and opens CompanyScreen with its field already
        // holding the saved company.
        save("company", "mbedemo");
        assertTrue(page(main, "http://mobileapp/login.html?changeBuildCode"));
        assertTrue(main.isFinishing());
        Intent next = nextActivity();
        assertEquals(CompanyScreen.class.getName(), next.getComponent().getClassName());
        // The started intent is replayed into a real CompanyScreen so the field can be read.
        CompanyScreen screen = Robolectric.buildActivity(CompanyScreen.class, next).setup().get();
        assertEquals("mbedemo", ((EditText) screen.findViewById(R.id.companyNameField)).getText().toString());
    }

    @Test
    public void pageKeysAreSavedAndReadBack() {
        MainActivity main = main().get();
        // userInfo stores both values, and a second MainActivity built afterwards reads the same
        // ones, so they outlive the activity that saved them.
        assertTrue(page(main, "http://mobileapp/userInfo?userName=ann&password=s3cret"));
        assertEquals("ann", main.getUserId_2());
        assertEquals("s3cret", main.getPassword());
        MainActivity restarted = main().get();
        assertEquals("ann", restarted.getUserId_2());
        assertEquals("s3cret", restarted.getPassword());

        // setKey stores the token parameter under the keyName parameter; the empty key named dark
        // shows the two are not swapped.
        assertTrue(page(main, "http://mobileapp/setKey?keyName=theme&token=dark"));
        assertEquals("dark", key("theme"));
        assertEquals("", key("dark"));

        // getKey shows the stored value as a toast, but the password key gives none, so the count
        // stays at the single theme toast.
        page(main, "http://mobileapp/getKey?keyName=theme");
        assertEquals("dark", ShadowToast.getTextOfLatestToast());
        page(main, "http://mobileapp/getKey?keyName=password");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void javascriptInterfaceKeepsItsValues() {
        WebView webView = main().get().findViewById(R.id.webView);
        // The web view exposes MainActivity itself as the JavaScript object named Android, so the
        // page's calls are plain method calls here.
        MainActivity android = (MainActivity) shadowOf(webView).getJavascriptInterface("Android");
        android.setIsAndroidLogout("YES");
        assertEquals("YES", android.isAndroidLogout());
        // Credentials arrive as one user|password string and are stored unchanged.
        android.getLoginCredentialsFromJs("ann|s3cret");
        assertEquals("ann|s3cret", key("USERNAME_PASSWORD"));
        android.setLanguageArrayFromJs("{\"language\":\"fr\"}");
        assertEquals("{\"language\":\"fr\"}", key("langArray"));
    }

    // One test: FileProvider keeps its roots for the process, and each test has its own storage.
    @Test
    public void attachmentsAskForStorageDownloadAndOpenInAViewer() throws Exception {
        MainActivity main = main().get();
        // The first download asks for storage with request code 3; granting both permissions and
        // replaying the result starts the download behind a progress dialog.
        page(main, "http://mobileapp/downloadDoc?downloadFile=http://mbedemo.example/visit_notes.txt");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The array slot lets the lambda keep the intent it polled for.
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = nextActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The file is offered through the app's FileProvider authority as text/plain, and copies
        // exist both in the internal Attachments folder and in SKY_attachments on external
        // storage.
        assertEquals("content://fc.com.bms_sky.provider/attachments/visit_notes.txt", view[0].getDataString());
        assertEquals("text/plain", view[0].getType());
        assertTrue(new File(main.getFilesDir(), "Attachments/visit_notes.txt").isFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SKY_attachments/visit_notes.txt").isFile());
        // The progress dialog is closed by the time the viewer is opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With permission already granted, downloadAttachment goes straight to a viewer.
        assertTrue(page(main, "http://mobileapp/downloadDoc?downloadAttachment=http://mbedemo.example/visit_notes.txt"));
        waitFor(() -> nextActivity() != null);
        // A file the server does not have ends in a single no-service toast instead of a viewer.
        page(main, "http://mobileapp/downloadDoc?downloadFile=http://mbedemo.example/missing.pdf");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops!! There is no service."));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        MainActivity main = main().get();
        WebView webView = main.findViewById(R.id.webView);
        List<Uri[]> answers = new ArrayList<>();
        Uri file = Uri.parse("content://media/external/file/7");
        // answers::add is the page's callback, so each list entry records one answer given to the
        // page.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // An OK result with data hands the page exactly that URI.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answers.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null);
        // A cancelled chooser answers null, so the page's callback is not left waiting.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // With no chooser to start, the request still ends, empty, so the page can ask again.
        shadowOf(app).checkActivities(true);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null);
        // The third answer arrives at once, with no result delivered.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void downloadsCarryTheSessionWithoutLoggingItAndNameTheirFiles() throws Exception {
        // Copy-on-write because the server thread adds entries while the test thread later reads
        // them.
        List<String> cookies = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; the handler records each Cookie header and answers two bytes,
        // with a file name in Content-Disposition only for /x1.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean named = exchange.getRequestURI().getPath().equals("/x1");
            exchange.getResponseHeaders().add("Content-Disposition", named ? "attachment; filename=Report.pdf" : "attachment");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        String site = "http://localhost:" + server.getAddress().getPort() + "/";
        // The session cookie is set for the server's URL, and both task types must send it.
        CookieManager.getInstance().setCookie(site, "JSESSIONID=s3ss10n");
        try {
            // Each task type fetches both paths, so four requests reach the server.
            for (boolean attachment : new boolean[]{false, true}) {
                // The name in the header, with no quotes; without one, the URL's last segment.
                assertEquals(new File(app.getFilesDir(), "report.pdf").getPath(), fetch(attachment, site + "x1"));
                // Notes.txt is saved as notes.txt, and Report.pdf above as report.pdf, so derived
                // names are lower-cased.
                assertEquals(new File(app.getFilesDir(), "notes.txt").getPath(), fetch(attachment, site + "Notes.txt"));
            }
        } finally {
            server.stop(0);
        }
        // Exactly four requests, each carrying the cookie set above.
        assertEquals(Collections.nCopies(4, "JSESSIONID=s3ss10n"), cookies);

        // Page callbacks on the site URL must not write the cookie value to any log either.
        WebView webView = main().get().findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, site, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, site);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("s3ss10n"));
        }
    }

    /**
     * Runs one download task for url into the files directory and returns the path its callback
     * reports; the array slot carries the path out of the lambda, and waitFor ends once a path has
     * arrived.
     */
    private String fetch(boolean attachment, String url) throws InterruptedException {
        String[] saved = new String[1];
        if (attachment) {
            new DownloadAttachmentTask(url, url, app.getFilesDir(), (ok, path) -> saved[0] = path).execute();
        } else {
            new DownloadFileTask(url, url, app.getFilesDir(), "1", (ok, path) -> saved[0] = path).execute();
        }
        waitFor(() -> saved[0] != null);
        return saved[0];
    }

    @Test
    public void sharedLoaderBelongsToTheActivityThatShowsIt() {
        // The first activity's loader is hidden and the activity finished; showing the loader for
        // a second activity must give a new dialog that is showing, not the first one's.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.showLoader(first);
        Dialog firstLoader = ShadowDialog.getLatestDialog();
        AppUtils.hideLoader();
        first.finish();
        AppUtils.showLoader(Robolectric.buildActivity(Activity.class).setup().get());
        assertNotSame(firstLoader, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void optionsMenuInflates() {
        MainActivity main = main().get();
        // RoboMenu lets the menu be inflated and queried with no real window; the settings item is
        // reported as handled.
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
