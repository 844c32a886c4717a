/*
 * Watches call state after a call is placed. When that call ends, it unregisters itself and sets
 * CommonConstants.isDialer for other code to read. OFFHOOK marks a call as active, and the next
 * IDLE counts as its end. The TelephonyManager passed in should be the one it was registered with,
 * because it unregisters through it.
 */
package fc.com.bms_sky.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fc.com.bms_sky.contants.AppConstants;
import fc.com.bms_sky.contants.CommonConstants;

public class CustomPhoneStateListener extends PhoneStateListener {

    Context context;
    TelephonyManager telephonyManager;
    boolean isDialed = false;
    SharedPreferences mPrefs;
    String PREF = AppConstants.PREFS;
    String callType = "";
    String callDuration = "";
    String callDate = "";

    public CustomPhoneStateListener(Context context, TelephonyManager telephonyManager){
        this.context = context;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        switch (state){
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK is reported for outgoing calls and for answered incoming ones alike, so
                // either sets the flag.
                isDialed = true;
                break;
            case TelephonyManager.CALL_STATE_RINGING:

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // A dialed call has ended: stop listening and flag it
                if (isDialed){
                    try {
                        // LISTEN_NONE stops all callbacks, so isDialer is set at most once per
                        // registration.
                        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        isDialed = false;
                        CommonConstants.isDialer = true;
                    } catch (Exception e) {
                        // ignored
                    }
                }
                break;
        }
    }
}
