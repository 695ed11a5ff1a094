// Stand-in for the Firebase Realtime Database SDK (firebase-database), used because the Firebase SDK is not
// served here. The in-memory database never cancels a listener, so nothing creates one yet.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
