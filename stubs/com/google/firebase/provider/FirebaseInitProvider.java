// Stand-in for the Firebase SDK's FirebaseInitProvider (firebase-common), used because the Firebase SDK is not
// served here. Declared in the app's manifest, so it runs at app start and hands the app's context to the
// auth, database and storage stand-ins; a new app context (a new Robolectric test) gives them fresh state.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {
    private static Context appContext;

    /**
     * The running app's application context. Robolectric (4.18) starts a manifest provider only when its
     * authority is first resolved, not at app start, so the app the process runs now is asked first.
     */
    public static synchronized Context getAppContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                appContext = (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            // keep the context onCreate stored
        }
        return appContext;
    }

    @Override
    public boolean onCreate() {
        synchronized (FirebaseInitProvider.class) {
            appContext = getContext().getApplicationContext();
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
