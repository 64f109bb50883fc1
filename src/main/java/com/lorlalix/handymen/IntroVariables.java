/*
 * Keeps registration values in process-wide static fields that any class can read and write.
 * Values that must outlive the process go through a private SharedPreferences file named
 * "IntroVariables". The static fields return to their initial values when the process is
 * recreated, and only items written with saveAnItem persist.
 */
package com.lorlalix.handymen;

import android.content.Context;
import android.content.SharedPreferences;

public class IntroVariables {

    public static String userType = "user";

    public static String fb_id = "";
    public static String fb_email = "";
    public static String fb_firstname = "";
    public static String fb_surname = "";
    public static String phoneCombo = "";
    public static String qualifications = "";
    public static String languages = "";
    public static String isEmergency = "";
    public static String profilePicURL = "";

    public static boolean fbPicDownloaded = false;

    public static String phoneNoForRetry = "";
    public static String cCodeForRetry = "";
    public static String userTypeForRetry = "";

    public static boolean payTypeCash = false;
    public static boolean payTypeMobile = false;
    public static boolean payTypeTransfer = false;

    static String PREFS_NAME = "IntroVariables";

    public static void saveAnItem(Context context, String itemName, String value)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(itemName, value);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    public static String getAnItem(Context context, String itemName)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // A key that was never saved comes back as "-" rather than null, so callers test for "-".
        return settings.getString(itemName, "-");
    }
}
