/*
 * Signs in or registers through Firebase email auth. Both paths go through signIn, which on
 * success stores the email in Preferences, calls onSignedIn and opens CloudActivity, and on
 * failure toasts Firebase's message. Registration also writes a users/<uid> record with 0 bytes
 * used and FREE_STORAGE bytes in total. showAccount switches between the form and the account
 * panel depending on whether FirebaseAuth has a current user; it runs at start and after sign-out.
 * onSignedIn runs after each successful sign-in, and at start when a user is already signed in.
 */
package com.selrira.lockphotovideo.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selrira.lockphotovideo.CloudActivity;
import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.utils.Preferences;

/**
 * The cloud account: sign in or register while signed out; while signed in, the account with a way
 * into the cloud and a way out.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The space a new account starts with, in bytes.
     */
    public static final long FREE_STORAGE = 1000L * 1000 * 1000;

    private FirebaseAuth auth;
    private EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        auth = FirebaseAuth.getInstance();
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasInput()) {
                    // The email is trimmed, but the password is sent exactly as typed.
                    signIn(auth.signInWithEmailAndPassword(email.getText().toString().trim(), password.getText().toString()), false);
                }
            }
        });
        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasInput()) {
                    // Firebase signs a newly created account in on success, so both buttons share
                    // the same success path.
                    signIn(auth.createUserWithEmailAndPassword(email.getText().toString().trim(), password.getText().toString()), true);
                }
            }
        });
        findViewById(R.id.login_open_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloud();
            }
        });
        findViewById(R.id.login_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the Firebase session and the stored email. showAccount then finds no
                // current user and shows the form.
                auth.signOut();
                Preferences.setLoginInfo(getApplicationContext(), null);
                showAccount();
            }
        });
        showAccount();
    }

    private boolean hasInput() {
        // The password is not trimmed, so a password of only spaces passes this check. Both fields
        // must be non-empty before any Firebase call is made.
        if (email.getText().toString().trim().isEmpty() || password.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.login_fill_fields), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void signIn(Task<AuthResult> task, final boolean register) {
        task.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                if (register) {
                    // Only registration writes the record; a plain sign-in leaves an existing
                    // users/<uid> untouched. setValue replaces whatever is at that path with the
                    // two storage fields.
                    FirebaseDatabase.getInstance().getReference("users").child(result.getUser().getUid())
                            .setValue(new User(0, FREE_STORAGE));
                }
                // showAccount later displays this stored email as the signed-in account.
                Preferences.setLoginInfo(getApplicationContext(), result.getUser().getEmail());
                onSignedIn();
                // openCloud finishes this activity, so the login screen does not remain behind the
                // cloud screen.
                openCloud();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Shows Firebase's own message, for example for a wrong password or an email that
                // is already registered.
                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAccount() {
        // FirebaseAuth keeps its session across launches, so a returning user lands on the account
        // panel without typing again.
        boolean signedIn = auth.getCurrentUser() != null;
        findViewById(R.id.login_form).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.login_account).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            ((TextView) findViewById(R.id.login_account_email)).setText(Preferences.getLoginInfo(this));
            // An already signed-in user triggers onSignedIn here at start, without a new sign-in.
            onSignedIn();
        }
    }

    /**
     * Runs whenever an account is signed in here.
     */
    protected void onSignedIn() {
    }

    private void openCloud() {
        startActivity(new Intent(this, CloudActivity.class));
        // Removes the login screen, so Back from the cloud does not return to it.
        finish();
    }
}
