package fc.com.bms_sky.contants;

public class AppConstants {

    // Name of the SharedPreferences file that holds the app's saved keys.
    public static final String PREFS = "bms_sky_prefs";
}
