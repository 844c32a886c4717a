/*
 * Runs one fingerprint prompt for MainActivity and reports back through its onPurchased and
 * onError methods. The caller sets the crypto object and stage before showing it. onCreateDialog
 * picks the message from the stage, and onResume starts scanning only in the FINGERPRINT stage.
 * Scanning is tied to a CancellationSignal that onPause cancels, and mSelfCancelled marks that
 * cancel so its error callback is not reported. A successful scan dismisses the dialog and passes
 * the crypto object on, while dismissing in either non-scanning stage reports onPurchased(false,
 * null).
 */
package fc.com.bms_sky.fingerPrint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import fc.com.bms_sky.R;
import fc.com.bms_sky.views.MainActivity;

/**
 * Asks for a fingerprint with the given crypto object and reports the outcome to MainActivity. In
 * the NEW_FINGERPRINT_ENROLLED and PASSWORD stages it scans nothing and only tells the user why.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    private FingerprintManager.CryptoObject mCryptoObject;
    private Stage mStage = Stage.FINGERPRINT;
    private CancellationSignal mCancellationSignal;
    /**
     * True between onPause's cancel and the next startListening, so onAuthenticationError can tell
     * its own cancellation from a real error.
     */
    private boolean mSelfCancelled;

    public FingerprintAuthenticationDialogFragment() {
    }

    /**
     * Whatever is set here goes to authenticate and, on success, is handed to onPurchased.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = R.string.fingerprint_description;
        if (mStage == Stage.NEW_FINGERPRINT_ENROLLED) {
            message = R.string.new_fingerprint_enrolled_description;
        } else if (mStage == Stage.PASSWORD) {
            message = R.string.use_password_description;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStage == Stage.FINGERPRINT) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null signal means no scan is running, so pausing twice or pausing in a non-scanning
        // stage cancels nothing.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mStage != Stage.FINGERPRINT) {
            ((MainActivity) getActivity()).onPurchased(false, null);
        }
    }

    private void startListening() {
        mSelfCancelled = false;
        mCancellationSignal = new CancellationSignal();
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        fingerprintManager.authenticate(mCryptoObject, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // The activity is read before dismiss() so it is still at hand when onPurchased
                // runs while the fragment is being removed.
                MainActivity activity = (MainActivity) getActivity();
                dismiss();
                activity.onPurchased(true, mCryptoObject);
            }

            @Override
            public void onAuthenticationFailed() {
                ((AlertDialog) getDialog()).setMessage(getString(R.string.fingerprint_not_recognized));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling the signal in onPause also ends up here, and the flag filters that
                // case out.
                if (!mSelfCancelled) {
                    ((MainActivity) getActivity()).onError(true);
                }
            }
        }, null);
    }
}
