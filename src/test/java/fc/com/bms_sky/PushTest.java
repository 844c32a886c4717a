/*
 * Covers push handling from token registration to a tapped notification. GcmMessageHandler turns
 * each message into one notification and broadcasts a refresh action. The notification's tap
 * intent opens MainActivity with two extras: the JSON entries flattened into &key=value pairs, and
 * the raw message. The tests then check how MainActivity uses those extras. When it is running
 * they are appended to the login URL; after a cold start they go to getNotificationData once the
 * home page loads.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import fc.com.bms_sky.gcm.GcmMessageHandler;
import fc.com.bms_sky.gcm.MyInstanceIDListenerService;
import fc.com.bms_sky.gcm.RegistrationIntentService;
import fc.com.bms_sky.views.MainActivity;

public class PushTest extends AppTest {

    private static final String PAYLOAD = "{\"message\":\"Meeting at 3\",\"id\":\"7\"}";

    /**
     * Starts the handler once with the message as an extra and expects exactly one notification
     * posted.
     */
    private Notification push(String message) {
        Robolectric.buildService(GcmMessageHandler.class, new Intent().putExtra("from", "sender").putExtra("message", message))
                .create().startCommand(0, 1);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static Intent tapIntent(Notification notification) {
        // The PendingIntent's saved intent is what MainActivity receives on a tap.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void registrationSavesTheTokenThatTheLoginUrlCarries() throws Exception {
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        // Registration saves the token off the main thread, so the test polls until the key is
        // set.
        waitFor(() -> !key("token").isEmpty());
        assertTrue(lastUrl(main().get()).contains("?deviceToken=" + key("token") + "&appUrl="));

        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // A token refresh leads to RegistrationIntentService being started again.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushShowsANotificationThatOpensMainActivityWithItsData() {
        Notification notification = push(PAYLOAD);
        assertEquals("BMS Sky", shadowOf(notification).getContentTitle());
        assertEquals("Meeting at 3", shadowOf(notification).getContentText());
        assertEquals(R.mipmap.logo, notification.getSmallIcon().getResId());
        Intent tap = tapIntent(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Each JSON entry becomes &key=value in payload order: message, then id.
        assertEquals("&message=Meeting at 3&id=7", tap.getStringExtra("notification_data"));
        assertEquals(PAYLOAD, tap.getStringExtra("notification_data_for_method_calling"));
        assertEquals("fc.com.bms_sky.refresh.refreshPage", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aLaterPushCarriesOnlyItsOwnData() {
        ServiceController<GcmMessageHandler> handler = Robolectric.buildService(GcmMessageHandler.class, new Intent().putExtra("message", PAYLOAD))
                .create().startCommand(0, 1);
        // The same service instance takes a second message, and its notification must not carry
        // the first push's id.
        handler.withIntent(new Intent().putExtra("message", "{\"message\":\"Call Bob\"}")).startCommand(0, 2);
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Call Bob".equals(shadowOf(posted).getContentText())) {
                assertEquals("&message=Call Bob", tapIntent(posted).getStringExtra("notification_data"));
                return;
            }
        }
        throw new AssertionError("no notification for the later push");
    }

    @Test
    public void pushThatIsNotJsonStillNotifiesWithoutData() {
        Intent tap = tapIntent(push("Meeting at 3"));
        // Text that does not parse as JSON yields no key-value data but is still passed on whole.
        assertEquals("", tap.getStringExtra("notification_data"));
        assertEquals("Meeting at 3", tap.getStringExtra("notification_data_for_method_calling"));
    }

    @Test
    public void tapWhileRunningReloadsTheLoginWithTheNotification() throws Exception {
        save("token", "tok1", "username", "ann", "password", "pw");
        ActivityController<MainActivity> main = main();
        main.newIntent(tapIntent(push(PAYLOAD)));
        // The query is the token, the company URL, the saved username and password as wel and
        // come, then the notification data, URL-encoded as one string.
        String query = URLEncoder.encode("deviceToken=tok1&appUrl=http://mbedemo.example/&wel=ann&come=pw&message=Meeting at 3&id=7", "UTF-8");
        // The login page is reloaded from the unpacked MobileApp folder with the notification
        // fragment.
        assertEquals("file:///" + app.getFilesDir() + "/MobileApp/login.html?" + query + "#/notification", lastUrl(main.get()));
    }

    @Test
    public void tapWhenClosedHandsThePayloadToTheHomePage() {
        Intent tap = tapIntent(push(PAYLOAD));
        save("company_url", "http://mbedemo.example/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(lastUrl(main).contains("/login.html?"));
        // The home URL with fromDevice=android is left to the WebView to load, and the stored raw
        // payload is then handed to getNotificationData.
        assertFalse(page(main, "http://mbedemo.example/control/mobile/miHome?fromDevice=android"));
        assertEquals("javascript:getNotificationData('" + PAYLOAD + "')", lastUrl(main));

        // A quote in the data is dropped, as on the page-finished path, so the call stays whole.
        Intent quoted = new Intent(tap).putExtra("notification_data_for_method_calling", "{\"message\":\"Ann's call\"}");
        main = Robolectric.buildActivity(MainActivity.class, quoted).setup().get();
        page(main, "http://mbedemo.example/control/mobile/miHome?fromDevice=android");
        assertEquals("javascript:getNotificationData('{\"message\":\"Anns call\"}')", lastUrl(main));
    }
}
