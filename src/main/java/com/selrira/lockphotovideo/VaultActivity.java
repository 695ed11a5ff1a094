/*
 * Runs without a layout. When the intent carries the "Shared" flag, it hides each received item:
 * the Uri list for the two multiple types, or the intent's data Uri otherwise. Then it starts
 * MainActivity and finishes. Hiding resolves a Uri to a file path, copies the file byte for byte
 * into a mirror of its folder under the private files directory, and then deletes the original
 * through NewFileUtils.
 */
package com.selrira.lockphotovideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.selrira.lockphotovideo.utils.FileUtils;
import com.selrira.lockphotovideo.utils.NewFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Hides what was shared into the vault the way the file browser hides a file: the file moves under
 * its original folder in the private store, and the original is deleted. Then the vault opens.
 */
public class VaultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without the "Shared" extra, nothing is hidden and the activity only forwards to
        // MainActivity.
        if (intent.getBooleanExtra("Shared", false)) {
            String type = intent.getStringExtra("Type");
            // Only the two _Multiple types read the imageUris list. Every other type, including a
            // missing one, falls back to getData.
            if ("Image_Multiple".equals(type) || "Video_Multiple".equals(type)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra("imageUris");
                if (uris != null) {
                    for (Uri uri : uris) {
                        hide(uri);
                    }
                }
            } else if (intent.getData() != null) {
                hide(intent.getData());
            }
        }

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void hide(Uri uri) {
        String path = FileUtils.getPath(this, uri);
        File file = path == null ? null : new File(path);
        // A Uri that yields no path, or points at something other than a regular file such as a
        // folder, gets a toast and is skipped. The remaining items of a multiple share are still
        // processed.
        if (file == null || !file.isFile()) {
            Toast.makeText(this, getString(R.string.shared_file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        // getParent() is absolute and is appended whole. For example, /storage/x/DCIM/a.jpg
        // becomes <filesDir>/<root_directory>/storage/x/DCIM/a.jpg, so the original location can
        // still be read from the hidden path.
        File folder = new File(getFilesDir().getAbsolutePath() + File.separator + getString(R.string.root_directory) + File.separator + file.getParent());
        try {
            // If the folders cannot be created, opening the output stream fails and the catch
            // below handles it.
            folder.mkdirs();
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(folder, file.getName()))) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // Runs only after both streams closed without an exception, so a failed copy leaves
            // the original in place.
            NewFileUtils.deleteFile(this, Uri.fromFile(file));
        } catch (Exception e) {
            // The failure is logged, and the caller's loop goes on to the next Uri.
            Log.e("vault", "hide: " + e.getMessage());
        }
    }
}
