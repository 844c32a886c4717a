/*
 * Fetches a GCM registration token on the IntentService worker thread and saves it in shared
 * preferences under "token" through AppUtils.saveKey.
 */
package fc.com.bms_sky.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import fc.com.bms_sky.utils.AppUtils;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
		String token = null;
		try {
			// getToken does network work and blocks. An IOException skips both the save and the
			// server call, which leaves any saved token as it was.
			token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
			
			Log.d(TAG, "GCM Registration Token received");
			// A null or empty token is not stored, so the token saved before stays in place.
			if (token != null && token.length() > 0){
				AppUtils.saveKey(getApplicationContext(), "token", token);
			}

			sendRegistrationToServer(token);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Intentionally empty; the token is only stored locally.
	 *
	 * @param token
	 *            The new token.
	 */
	private void sendRegistrationToServer(String token) {
	}

}
