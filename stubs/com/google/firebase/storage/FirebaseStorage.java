// Stand-in for the Firebase Storage SDK (firebase-storage), used because the Firebase SDK is not served here.
// Objects are files under <app files dir>/firebase-storage/o, at their own paths.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final Context app;
    final File root;

    private FirebaseStorage(Context app) {
        this.app = app;
        this.root = new File(app.getFilesDir(), "firebase-storage/o");
    }

    public static synchronized FirebaseStorage getInstance() {
        Context app = FirebaseInitProvider.getAppContext();
        if (app == null) {
            throw new IllegalStateException("FirebaseInitProvider has not run: is it in the manifest?");
        }
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }
}
