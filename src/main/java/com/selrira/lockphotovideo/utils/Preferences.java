/*
 * Static getters and setters over three SharedPreferences stores. "MY_PREFS" holds lock
 * credentials, recovery data and media paths. "prefs" holds flags such as catch-spy, first login
 * and login email. The default preferences hold the usePattern and usefingerprint switches. Every
 * setter writes with apply, so the value is visible in memory at once and saved to disk in the
 * background. A getter only sees a value written to the same store under the same key. When
 * nothing is stored, strings default to null, most flags to false, first login and AlertDialog to
 * true, and the security question number to 1.
 */
package com.selrira.lockphotovideo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.selrira.lockphotovideo.R;

import java.io.File;

public class Preferences {

    /**
     * isImage selects the images folder when true and video otherwise. The default path ends with a
     * separator, e.g. <external storage>/<root_directory>/images/.
     */
    public static String getImgOriginPath(Context context, String actionType, boolean isImage) {
        String key, parentPath, pref;
        key = "images";
        // actionType is folded into the key, so each action keeps its own path. For example,
        // "share" reads "path_share" and falls back to the default until setImgOriginPath stores
        // one.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        if(!isImage) key = "video";
        parentPath = Environment.getExternalStorageDirectory()
                + File.separator + context.getString(R.string.root_directory) + File.separator + key + File.separator;
        return sharedPreferences.getString("path_" + actionType, parentPath);
    }

    /**
     * Writes the same "path_" + actionType key that getImgOriginPath reads.
     */
    public static void setImgOriginPath(Context context, String actionType, String path) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("path_" + actionType, path);
        editor.apply();
    }

    public static void setChooseLock(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("choose_lock", value);
        editor.apply();
    }

    public static boolean getChooseLock(Context context) {
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getBoolean("choose_lock", false);
    }

    /**
     * Lives in "prefs", the same file CallControl reads isSecretCodeMode and isPro from, not in
     * "MY_PREFS".
     */
    public static void setCatchSpy(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCatchSpyOn", value);
        editor.apply();
    }

    public static boolean getCatchSpy(Context context) {
        return context.getSharedPreferences("prefs", context.MODE_PRIVATE).getBoolean("isCatchSpyOn", false);
    }

    public static void setFirstLogin(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstLogin", value);
        editor.apply();
    }

    public static boolean getFirstLogin(Context context) {
        // Defaults to true, so a fresh install counts as a first login until setFirstLogin(false)
        // is stored.
        return context.getSharedPreferences("prefs", context.MODE_PRIVATE).getBoolean("isFirstLogin", true);
    }

    public static void setLoginInfo(Context context, String info){
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("login_email", info);
        editor.apply();
    }

    public static String getLoginInfo(Context context){
        return context.getSharedPreferences("prefs", context.MODE_PRIVATE).getString("login_email", null);
    }

    /**
     * The pattern string lives in "MY_PREFS". The switch for whether to use it lives in the
     * default preferences, through getUsePattern and setUsePattern.
     */
    public static void setPattern(Context context, String pattern) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Pattern", pattern);
        editor.apply();
    }

    public static String getPattern(Context context) {
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getString("Pattern", null);

    }

    public static void setRecoveryEmail(Context context, String string) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("recoveryEmail", string);
        editor.apply();
    }

    public static String getRecoveryEmail(Context context) {
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getString("recoveryEmail", null);
    }

    /**
     * Reads the default preferences store, not "MY_PREFS". setUsePattern writes the same key
     * there.
     */
    public static boolean getUsePattern(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("usePattern", false);
    }

    public static void setUsePattern(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("usePattern", value);
        editor.apply();
    }

    /**
     * Stores the passcode string as given. getpasscode returns null until one is saved.
     */
    public static void savepasscode(Context context, String string) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Passcode", string);
        editor.apply();
    }

    public static String getpasscode(Context context) {
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getString("Passcode", null);
    }

    /**
     * This class has no setter for "usefingerprint"; it reads false when unset.
     */
    public static boolean usefingerprint(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("usefingerprint", false);
    }

    /**
     * putInt takes an int, so the Integer is unboxed and a null argument throws.
     */
    public static void savesecurityquestionNumber(Context context, Integer integer) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SecurityQuestionNumber", integer);
        editor.apply();
    }

    public static Integer getsecurityquestionNumber(Context context) {
        // Defaults to 1 when no question number has been saved.
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getInt("SecurityQuestionNumber", 1);
    }

    /**
     * Stored in "MY_PREFS" next to the question number. getsecurityanswer returns null until this
     * is set.
     */
    public static void savesecurityanswer(Context context, String string) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SecurityAnswer", string);
        editor.apply();
    }

    public static String getsecurityanswer(Context context) {
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getString("SecurityAnswer", null);
    }

    public static void setAlertDialog(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("AlertDialog", value);
        editor.apply();
    }

    public static boolean getAlertDialog(Context context) {
        // Defaults to true until setAlertDialog(false) is stored.
        return context.getSharedPreferences("MY_PREFS", context.MODE_PRIVATE).getBoolean("AlertDialog", true);
    }
}
