/*
 * Restores the app's normal launcher when a package broadcast names this app's own package. It
 * enables the main launcher component, disables the calculator launcher, and clears both mode
 * flags in the "prefs" preferences. Broadcasts naming any other package change nothing.
 */
package com.selrira.lockphotovideo.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Fired when an app is updated (replaces old version).
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Uri data = intent.getData();
        Log.d("UPDATEMYAPP", "onReceive: ");
        if (data.toString().equals("package:com.selrira.lockphotovideo")) {
            Log.d("UPDATE","onReceive: APP UPDATED");

            Log.d("UPDATE", "deactivateSecretCode: ");
            PackageManager p = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, "com.selrira.lockphotovideo.MainLauncher");
            // DONT_KILL_APP keeps the running process alive while the enabled launcher component
            // is swapped.
            p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            componentName = new ComponentName(context, "com.selrira.lockphotovideo.CalculatorLauncher");
            p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = sharedPreferences.edit();
            // Both flags are reset so the stored modes agree with the launcher just enabled; apply
            // writes them asynchronously.
            editor.putBoolean("isCalculatorMode", false);
            editor.putBoolean("isSecretCodeMode", false);
            editor.apply();
        }
    }
}
