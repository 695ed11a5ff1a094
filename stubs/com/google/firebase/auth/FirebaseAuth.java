// Stand-in for the Firebase Authentication SDK (firebase-auth), used because the Firebase SDK is not served here.
// Email/password accounts are kept in memory for the running app; results come later on the main looper.
package com.google.firebase.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.provider.FirebaseInitProvider;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Keeps accounts and the signed-in user in memory, with no server, so they last only as long as
 * the app context; each call runs later on the main looper.
 */
public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseAuth instance;
    private final Context app;
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Context app = FirebaseInitProvider.getAppContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (!users.containsKey(key)) {
                throw new Exception("There is no account with the email address " + email + ".");
            }
            if (!passwords.get(key).equals(password)) {
                throw new Exception("The password is wrong.");
            }
            currentUser = users.get(key);
            return new AuthResult(currentUser);
        });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            String key = email.trim().toLowerCase(Locale.ROOT);
            // Unlike Firebase, which rejects a badly formed email or a password shorter than six
            // characters, this accepts any email and password.
            if (users.containsKey(key)) {
                throw new Exception("The email address " + email + " is already in use by another account.");
            }
            SecureRandom random = new SecureRandom();
            char[] uid = new char[28];
            for (int i = 0; i < uid.length; i++) {
                uid[i] = UID_CHARS.charAt(random.nextInt(UID_CHARS.length()));
            }
            currentUser = new FirebaseUser(new String(uid), email.trim());
            users.put(key, currentUser);
            passwords.put(key, password);
            return new AuthResult(currentUser);
        });
    }

    private Task<AuthResult> later(final Callable<AuthResult> work) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                try {
                    source.setResult(work.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
