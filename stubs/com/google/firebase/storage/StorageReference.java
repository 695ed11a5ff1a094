// Stand-in for the Firebase Storage SDK (firebase-storage), used because the Firebase SDK is not served here.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps each object as a file on local disk under the storage root, with no bucket or server.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String path) {
        return new StorageReference(storage, this.path + "/" + path);
    }

    public String getPath() {
        return "/" + path;
    }

    @Override
    public String toString() {
        // The bucket name is always "local", not the app's own bucket.
        return "gs://local/" + path;
    }

    /** Reads the Uri through the ContentResolver and stores its bytes as this object. */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(() -> {
            File part = File.createTempFile("upload", null, storage.app.getCacheDir());
            try {
                long bytes = copy(storage.app.getContentResolver().openInputStream(uri), part);
                File file = file();
                file.getParentFile().mkdirs();
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot store " + getPath());
                }
                return new UploadTask.TaskSnapshot(bytes);
            } finally {
                part.delete();
            }
        });
    }

    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(() -> {
            copy(new FileInputStream(existing()), destination);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    public Task<StorageMetadata> getMetadata() {
        return new StorageTask<>(() -> new StorageMetadata(existing().length()));
    }

    public Task<Void> delete() {
        return new StorageTask<>(() -> {
            if (!existing().delete()) {
                throw new IOException("Cannot delete " + getPath());
            }
            return null;
        });
    }

    /**
     * A file:// Uri of the stored file whose last segment is the object path encoded as one segment, then
     * "?alt=media": its toString() has "users%2F<uid>%2Fimages%2Fa.jpg", its getPath() is the file's path.
     */
    public Task<Uri> getDownloadUrl() {
        return new StorageTask<>(() -> {
            existing();
            return Uri.parse("file://" + Uri.encode(storage.root.getAbsolutePath(), "/") + "/"
                    + Uri.encode(path) + "?alt=media");
        });
    }

    private File file() {
        return new File(storage.root, path);
    }

    private File existing() throws FileNotFoundException {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            // Firebase fails a missing object with a StorageException whose code is
            // ERROR_OBJECT_NOT_FOUND; this throws FileNotFoundException.
            throw new FileNotFoundException("Object does not exist at location " + getPath());
        }
        return file;
    }

    private static long copy(InputStream from, File to) throws IOException {
        File dir = to.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (InputStream in = from; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            long bytes = 0;
            for (int n; (n = in.read(buffer)) > 0; bytes += n) {
                out.write(buffer, 0, n);
            }
            return bytes;
        }
    }
}
