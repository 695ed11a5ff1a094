// Stand-in for the Firebase Authentication SDK (firebase-auth), used because the Firebase SDK is not served here.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
