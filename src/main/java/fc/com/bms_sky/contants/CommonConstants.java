package fc.com.bms_sky.contants;

public class CommonConstants {

    // Set when a dialed call ends; MainActivity.onResume reads and clears it.
    public static boolean isDialer = false;
}
