/*
 * Turns each incoming push message into a status-bar notification that opens MainActivity, then
 * broadcasts a refresh action. onMessageReceived parses the JSON in the "message" extra into the
 * message and notification_data_str fields, and createNotification reads those fields afterwards,
 * so the two must run in that order on the same instance. The raw payload string is also passed on
 * to the activity unchanged.
 */
package fc.com.bms_sky.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import fc.com.bms_sky.R;
import fc.com.bms_sky.views.MainActivity;

import java.util.Iterator;

import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService {

    String message = "";
    String notification_data_str = "";
    private NotificationManager notificationManager;
    public static final int MESSAGE_NOTIFICATION_ID = 435345;

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        final String response = data.getString("message");
        // Both fields are reset on every message, so a failed parse never shows text or data left
        // over from an earlier one.
        message = "";
        notification_data_str = "";
        final JSONObject jsonObject;
        try {
            // If the "message" extra is missing or is not JSON, this throws, the outer catch runs,
            // and a notification is still posted with empty text and empty data.
            jsonObject = new JSONObject(response);
            message = jsonObject.getString("message");
            final Iterator<String> keys = jsonObject.keys();

            // Flatten every key of the payload into a query-like string
            while (keys.hasNext()) {
                final String key = keys.next();
                try {
                    String value = jsonObject.getString(key);
                    // Each pair is added with a leading "&", in the iterator's key order, so
                    // {"message":"Hi","id":"7"} gives "&message=Hi&id=7".
                    notification_data_str = notification_data_str + "&" + key + "=" + value;
                } catch (Exception ex) {
                    // A key that fails wipes everything built so far, but the loop goes on, so
                    // later keys are still added to the now empty string.
                    notification_data_str = "";
                }
            }
        } catch (Exception ex) {
            notification_data_str = "";
        }
        createNotification("BMS Sky", response);
    }

    private void createNotification(String title, String response) {
        Context context = getBaseContext();
        NotificationCompat.Builder notificationBuilder;
        try {

            Log.e("LOG: ", "NOTI: " + notification_data_str);
            Log.e("LOG: ", "NOTI response: " + response);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("notification_data", notification_data_str);
            intent.putExtra("notification_data_for_method_calling", response);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and gets
            // the intent through onNewIntent, and any activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Each PendingIntent gets its own request code taken from the clock, so earlier
            // notifications keep their own extras. FLAG_CANCEL_CURRENT also replaces any matching
            // intent instead of reusing its old extras.
            int requestID = (int) System.currentTimeMillis();

            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.logo))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setLights(Color.WHITE, 500, 1500)
                    .setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500})
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(sound);


            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id also comes from the clock, so every message adds a new
            // notification instead of replacing the last one.
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

            // Only receivers that hold this package's C2D_MESSAGE permission get the refresh
            // broadcast.
            String receiverPermission = getPackageName() + ".permission.C2D_MESSAGE";
            Intent local = new Intent();
            local.setAction("fc.com.bms_sky.refresh.refreshPage");
            this.sendBroadcast(local, receiverPermission);
        } catch (Exception ex) {
            // Any failure is only logged, so the notification and the broadcast are both skipped.
            Log.e("LOG: ", "Notification failed", ex);
        }
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.logo : R.mipmap.logo;
    }

}
