/*
 * Watches the number dialled for an outgoing call. If it matches the secret_code string while both
 * "isSecretCodeMode" and "isPro" are true in the "prefs" file, it opens PasscodeActivity instead
 * of placing the call.
 */
package com.selrira.lockphotovideo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selrira.lockphotovideo.PasscodeActivity;
import com.selrira.lockphotovideo.R;

public class CallControl extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String phone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Log.d("call", intent.toString());
        if (phone.equals(context.getResources().getString(R.string.secret_code))) { //Default secret code
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("isSecretCodeMode", false) && prefs.getBoolean("isPro", false)) {
                Log.d("call", "onReceive: SecretMode ON. Handle");
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
                // Setting the result data to null then cancels the call.
                context.getApplicationContext().startActivity(new Intent(context, PasscodeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                setResultData(null);
            }
        }
    }
}
