package com.selrira.lockphotovideo.auth;

import android.content.Context;

/**
 * The sign-in shown after the pro purchase: once an account is signed in, pro is activated on it.
 */
public class LoginAfterPurchase extends LoginActivity {

    @Override
    protected void onSignedIn() {
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("isProActivated", true).apply();
    }
}
