/*
 * Static helpers used across the app: a network check, a toast, one shared loading dialog, and
 * string storage in the private preferences file named by AppConstants.PREFS. Each preference
 * helper opens that file itself, so a value written by saveKey can be read by getKey from anywhere
 * that has a Context.
 */
package fc.com.bms_sky.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import fc.com.bms_sky.R;
import fc.com.bms_sky.contants.AppConstants;

public class AppUtils {

	/**
	 * One dialog is shared app-wide. hideLoader lets it go, so the next showLoader makes one for its
	 * own context rather than reusing one whose activity may have finished.
	 */
	private static ProgressDialog progressDialog = null;

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as not
		// connected.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	public static void showToast(Context context, String msg) {
		// The application context is used, so the toast does not keep a reference to the calling
		// activity.
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	public static void showLoader(Context context) {
		// A second showLoader before hideLoader reuses the first dialog, even when it comes from a
		// different context.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.show();
		// This is set after show(), because a ProgressDialog builds its own layout when it is
		// first shown; setting it here replaces that layout with R.layout.progress.
		progressDialog.setContentView(R.layout.progress);
		progressDialog.setCancelable(false);
	}

	public static void hideLoader() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void saveKey(Context applicationContext, String key, String value) {
		SharedPreferences prefs = applicationContext.getSharedPreferences(AppConstants.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to disk synchronously, so the value is stored before this returns.
		editor.commit();
	}

	public static String getKey(Context applicationContext, String key) {
		SharedPreferences prefs = applicationContext.getSharedPreferences(AppConstants.PREFS, Context.MODE_PRIVATE);
		// A missing key and a stored empty string both give "", so callers cannot tell them apart.
		if (prefs.contains(key)) {
			return prefs.getString(key, "");
		} else {
			return "";
		}
	}
	public static void removeKey(Context applicationContext, String key) {
		SharedPreferences prefs = applicationContext.getSharedPreferences(AppConstants.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.apply();
		editor.commit();
	}

	public static void removeAllKey(Context applicationContext) {
		SharedPreferences prefs = applicationContext.getSharedPreferences(AppConstants.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// This removes every key in the file, including the saved "token".
		editor.clear();
		editor.apply();
		editor.commit();
	}


}
