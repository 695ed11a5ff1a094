// Stand-in for the Firebase Realtime Database SDK (firebase-database), used because the Firebase SDK is not
// served here.
package com.google.firebase.database;

public class DatabaseReference {
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static long lastPush;
    private final FirebaseDatabase db;
    final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path + "/" + path);
    }

    /** A child with a new unique key; keys sort in the order they were made. */
    public DatabaseReference push() {
        long n;
        synchronized (DatabaseReference.class) {
            n = lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
        }
        char[] key = new char[12];
        for (int i = key.length - 1; i >= 0; i--, n /= 36) {
            key[i] = DIGITS.charAt((int) (n % 36));
        }
        return child("-" + new String(key));
    }

    public void setValue(Object value) {
        db.set(path, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }
}
