// Stand-in for the Firebase Storage SDK (firebase-storage), used because the Firebase SDK is not served here.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
