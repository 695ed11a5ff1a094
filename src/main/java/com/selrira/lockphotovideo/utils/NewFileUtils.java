/*
 * Deletes the file behind a Uri by trying several routes in turn, and reports whether the file is
 * gone. A plain File delete on the Uri's path is tried first. If that fails, the next route
 * depends on the Android version: DocumentFile on Lollipop and later; path lookup, then
 * DocumentsContract, then ContentResolver on KitKat; and only an existence check below KitKat.
 */
package com.selrira.lockphotovideo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;

public class NewFileUtils {

    public static boolean deleteFile(Context context, Uri uriPlainFile) {
        // Try a plain file delete first
        File mainFile = new File(uriPlainFile.getPath());
        boolean ret = mainFile.delete();
        if(ret)
            return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {   //Lollipop and above
            DocumentFile mainDocument = DocumentFile.fromSingleUri(context, uriPlainFile);
            if (mainDocument != null) {
                return mainDocument.delete();
            } else
                return false;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // If FileUtils.getPath yields null, the document is deleted directly by Uri.
            // Exceptions from deleteDocument are ignored so the resolver fallback still runs.
            String filePath = FileUtils.getPath(context, uriPlainFile);
            if(filePath != null) {
                if (new File(filePath).delete()) //If File successfully deleted
                    return true;
                else {
                    try {
                        if (DocumentsContract.deleteDocument(context.getContentResolver(), uriPlainFile))
                            return true;
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    if (DocumentsContract.deleteDocument(context.getContentResolver(), uriPlainFile))
                        return true;
                } catch (Exception e) {
                }
            }

            // Fall back to deleting through the content resolver
            ContentResolver mContentResolver = context.getContentResolver();
            boolean notDeleted = true;
            try
            {
                // Counts as success only when the provider reports at least one deleted row. An
                // exception returns false.
                notDeleted = mContentResolver.delete(uriPlainFile, null, null) < 1;
            }
            catch (Exception e)
            {
                Log.e("", "Error when deleting file " + mainFile.getAbsolutePath(), e);
                return false;
            }
            return !notDeleted;
        } else {
            // The File delete above already failed, so this is true only if the file was absent to
            // begin with.
            return !mainFile.exists();
        }
    }
}
