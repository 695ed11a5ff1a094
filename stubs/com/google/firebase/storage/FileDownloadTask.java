// Stand-in for the Firebase Storage SDK (firebase-storage), used because the Firebase SDK is not served here.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
    }
}
