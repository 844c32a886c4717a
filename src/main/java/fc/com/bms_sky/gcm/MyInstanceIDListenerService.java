/*
 * When the Instance ID token is refreshed, starts RegistrationIntentService so that a new token is
 * fetched and stored.
 */
package fc.com.bms_sky.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		// Fetch the updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
