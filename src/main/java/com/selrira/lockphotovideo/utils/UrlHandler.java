/*
 * Gates entry behind the "isPro" flag in the "prefs" preferences. If the flag is set, it opens
 * PasscodeActivity; otherwise it shows a pro-feature toast. Either way it finishes at once and
 * sets no layout of its own.
 */
package com.selrira.lockphotovideo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.selrira.lockphotovideo.PasscodeActivity;
import com.selrira.lockphotovideo.R;

public class UrlHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A missing key defaults to false, so a user with no stored flag is treated as not pro.
        Boolean isPro = sharedPreferences.getBoolean("isPro",false);
        if(isPro) {
            startActivity(new Intent(UrlHandler.this, PasscodeActivity.class));
            finish();
        }else {
            Toast.makeText(this, getResources().getString(R.string.this_is_pro_feature),Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
