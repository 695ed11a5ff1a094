/*
 * Shows the app-private mirror of external storage where hidden files are kept, lets the user
 * browse it as a list, and moves selected items back to their original location. loadFileList
 * drives the view: it either opens a file or replaces the adapter's list with a directory's
 * entries and stores that directory in currentDirectory. Back navigation, the page becoming
 * visible and the end of an unhide all reload through it. A long press starts an action mode whose
 * unhide item passes the adapter's selection to an AsyncTask, which copies each file out, deletes
 * the hidden copy and reloads the list when done.
 */
package com.selrira.lockphotovideo.hide_folder.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.hide_folder.BaseFragment;
import com.selrira.lockphotovideo.hide_folder.FileHideUtilsKt;
import com.selrira.lockphotovideo.hide_folder.adapter.FileListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class LockedFolderFragment extends BaseFragment {


    /**
     * Top of the browsable tree: filesDir/root_directory followed by the full external storage
     * path, so each hidden file sits below it at the same path it had on external storage.
     */
    private File rootFolder;
    /**
     * Path of the item last passed to loadFileList, file or directory; the unhide task also
     * overwrites it while walking folders.
     */
    private String currentDir;
    /**
     * Directory whose entries the adapter currently shows; a file passed to loadFileList never
     * replaces it.
     */
    private File currentDirectory;
    private Activity mActivity;
    private RecyclerView recyclerView;
    /**
     * Entries of currentDirectory in adapter order; the click lambda reads this field at click
     * time, so a position indexes the latest list.
     */
    private List<File> fileList;
    private FileListAdapter adapter;
    private List<File> selectedFileList;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private ProgressDialog dialog;
    /**
     * Set once onViewCreated has built adapter and rootFolder; setMenuVisibility reloads only
     * after that, because loadFileList needs both.
     */
    private boolean isViewCreated = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Used as the page's visibility signal: becoming visible reloads currentDirectory so the list
     * matches the directory's current contents, and becoming hidden ends any selection mode.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        if (menuVisible) {
            if (isViewCreated){
                loadFileList(currentDirectory);
            }
        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
        super.setMenuVisibility(menuVisible);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locked_folder, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation fileList may still be null; the loadFileList call below supplies the
        // real list. A tap loads the tapped entry after a 200 ms delay, which opens it if it is a
        // file; a long press starts the unhide action mode.
        adapter = new FileListAdapter(getActivity(), fileList,
                position -> new Handler().postDelayed(() -> loadFileList(fileList.get(position)), 200),
                position -> ((AppCompatActivity) getActivity()).startSupportActionMode(modeCallback));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Example: if external storage is /storage/emulated/0, a hidden
        // /storage/emulated/0/DCIM/a.jpg lives at
        // filesDir/root_directory/storage/emulated/0/DCIM/a.jpg; File collapses the doubled
        // separator from the absolute path.
        rootFolder = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator +
                getString(R.string.root_directory) + File.separator +
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);


        loadFileList(rootFolder);
        isViewCreated = true;
    }


    /**
     * Opens item through FileHideUtilsKt if it is a file, leaving the listed directory unchanged;
     * otherwise lists it, tells the adapter whether this is the root and refreshes the whole list.
     */
    private void loadFileList(File item) {
        currentDir = item.getPath();
        if (item.isFile()) {
            FileHideUtilsKt.openFile(mActivity, item);
            return;
        }
        currentDirectory = item;
        fileList = FileHideUtilsKt.getFilesList(currentDirectory);
        if (item.getPath().equals(rootFolder.getPath())) {
            adapter.setRootFolder(true);
            // At the root the first listed entry is dropped, so the root listing must hold at
            // least one entry.
            fileList.remove(0);
        } else {
            adapter.setRootFolder(false);
        }
        adapter.setFileList(fileList);
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns false at the root so the host handles back itself; elsewhere it steps up to the
     * parent and reports the press as consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (currentDirectory.getPath().equals(rootFolder.getPath())) {
            return false;
        } else {
            if (currentDirectory.getParentFile() != null) {
                loadFileList(currentDirectory.getParentFile());
            }
            return true;
        }
    }


    /**
     * Selection mode for unhiding: the mode is shared with the adapter while it lasts, and tearing
     * it down clears the adapter's selection.
     */
    private ActionMode.Callback modeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_menu_unhide, menu);
            mActionMode = mode;
            adapter.setActionMode(mActionMode);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so false reports that nothing was updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_unhide:
                    // The task starts while the mode stays open; onPostExecute finishes the mode
                    // once copying is done.
                    selectedFileList = adapter.getSelectedFileList();
                    new UnHideFile(selectedFileList).execute();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.notifyDataSetChanged();
            mActionMode = null;
            adapter.setActionMode(null);
            adapter.clearSelectedFileList();
        }
    };


    /**
     * Runs the unhide off the main thread behind a non-cancelable progress dialog; the percentage
     * shown is for the file currently being copied and restarts at 0 for each file.
     */
    private class UnHideFile extends AsyncTask<String, String, String> {
        private List<File> fileList;

        public UnHideFile(List<File> fileList) {
            this.fileList = fileList;
        }


        /**
         * Moves one hidden file back to its original path, which is its own path with the
         * filesDir/root_directory prefix removed.
         */
        private void unHideFile(File file) {

            InputStream in;
            OutputStream out;
            long size = 0;
            long total;
            String path = file.getPath();
            String basePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + getString(R.string.root_directory);
            // Example: basePath B and path B/storage/emulated/0/DCIM/a.jpg give destPath
            // /storage/emulated/0/DCIM/a.jpg, fileName a.jpg, newPath /storage/emulated/0/DCIM/
            // and srcPath B/storage/emulated/0/DCIM/.
            String destPath = path.replace(basePath,"");
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            // Directory part of the original location, ending with "/"
            String newPath = destPath.substring(0, destPath.lastIndexOf("/") + 1);
            String srcPath = path.substring(0, path.lastIndexOf("/") + 1);

            // Recreates the original parent folders if they are gone; an exception here skips the
            // file and leaves it hidden.
            try {
                File destFolder = new File(newPath);
                if(!destFolder.exists()){
                    destFolder.mkdirs();
                }
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                return;
            }


            try {
                // size scales the progress; a zero-length file never enters the loop, so the
                // division never sees size 0.
                size = file.length();
                in = new FileInputStream(srcPath + fileName);
                out = new FileOutputStream(newPath + fileName);
                byte[] buf = new byte[1024];
                total = 0;
                int len;
                while ((len = in.read(buf)) != -1) {
                    total += len;
                    // Cumulative percent of this file: a 2560-byte file reads 1024, 1024 and 512
                    // bytes and reports 40, 80, then 100.
                    publishProgress("" + (int) ((total * 100) / size));
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();

                // The hidden copy is deleted only after the copy and both closes succeed; any
                // exception above skips this, so the file stays hidden.
                File delFile = new File(srcPath + fileName);
                delFile.delete();
                File newFile = new File(newPath + fileName);
                Uri uri = Uri.fromFile(newFile);
                // Asks the media scanner to index the restored file so it appears in media queries
                // again.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            } catch (FileNotFoundException ex) {
                Log.e("tag", ex.getMessage());
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
        }

        /**
         * Unhides a hidden folder depth-first: each file is moved out, each subfolder is recursed
         * into, and the folder is deleted last, which File.delete only manages once it is empty.
         */
        private void diveFolder( File file){

            List<File> folderList = FileHideUtilsKt.getFilesList(file);

            for(File f:folderList){

                // Entries equal to that storage root path, or whose path is a prefix of this
                // folder's own path, are skipped so the walk never climbs back toward ancestors.
                if (f.getPath().equals("/storage/emulated/0")){
                    continue;
                }else if(file.getPath().startsWith(f.getPath())){
                    continue;
                }

                if (f.isFile()){
                    currentDir = f.getParentFile().getPath();
                    unHideFile(f);
                } else {
                    diveFolder(f);
                }
            }
            file.delete();

        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setMax(100);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setTitle("Unhide File/Folder");
            dialog.setMessage("Unhiding file/folder. Please wait... ");
            dialog.show();

        }

        /**
         * Files are moved directly and folders walked recursively; execute passes no arguments and
         * the result is null.
         */
        @Override
        protected String doInBackground(String... strings) {

            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                if (file.isFile()) {
                    unHideFile(file);
                } else {
                    diveFolder(file);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the whole-number percentage built in unHideFile.
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // Finishing the mode triggers onDestroyActionMode, which clears the selection before
            // the reload. The mode may have ended already, e.g. when the activity was recreated.
            if (mActionMode != null) mActionMode.finish();
            // Reloads the directory that was shown when the task started, so the moved entries
            // leave the list.
            loadFileList(currentDirectory);

        }
    }


}
