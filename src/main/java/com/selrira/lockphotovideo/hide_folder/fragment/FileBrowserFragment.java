/*
 * Browses external storage in a list and moves selected files into the app's private files
 * directory. Tapping a folder lists it, tapping a file opens it, and back walks up to the storage
 * root. A long-press starts an action mode whose hide item runs a background task. The task copies
 * each selected file, or the files found under a selected folder, to a path that mirrors the
 * original parent, then has the source removed. The task shares currentDir, dialog and the
 * adapter's selection list with the fragment. Finishing the mode afterwards clears the selection
 * and refreshes the listing.
 */
package com.selrira.lockphotovideo.hide_folder.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.selrira.lockphotovideo.utils.NewFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class FileBrowserFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private List<File> fileList;
    /**
     * The folder now listed. Every navigation goes through loadFileList, which sets it.
     */
    private File currentDirectory;
    private File rootFolder;
    private FileListAdapter adapter;
    private ActionMode mActionMode;
    private List<File> selectedFileList;
    private ProgressDialog dialog;
    /**
     * Also reused by the hide task, which sets it to each file's parent path just before hideFile
     * builds the output path from it.
     */
    private String currentDir;

    /**
     * Guards setMenuVisibility, which may run before onViewCreated has built the adapter and set
     * currentDirectory.
     */
    private boolean isViewCreated = false;
    /**
     * Held from onAttach to onDetach and used to open tapped files.
     */
    private Activity mActivity;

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

    @Override
    public void setMenuVisibility(boolean visible) {

        // Becoming visible re-reads the current folder from disk. Becoming hidden ends any
        // selection mode, which also clears the selection.
        if (visible) {
            if (isViewCreated)
                loadFileList(currentDirectory);
        }else {
            if (mActionMode != null)
                mActionMode.finish();
        }

        super.setMenuVisibility(visible);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fileList is still null here, and loadFileList below gives the adapter its real list
        // within this same call. A tap opens the tapped entry after a 200 ms delay on the main
        // thread. A long-press starts the action mode with modeCallback.
        adapter = new FileListAdapter(getActivity(), fileList, position -> new Handler().postDelayed(() -> loadFileList(fileList.get(position)), 200), position -> ((AppCompatActivity) getActivity()).startSupportActionMode(modeCallback));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // The external storage directory is the root: its listing has no back row, and back
        // pressed there is not consumed.
        rootFolder = Environment.getExternalStorageDirectory();
        loadFileList(rootFolder);
        isViewCreated = true;
    }

    private void loadFileList(File directory) {

        // A file is opened rather than listed, so tapping a file leaves currentDirectory
        // unchanged.
        if (directory.isFile()) {
            FileHideUtilsKt.openFile(mActivity, directory);
        } else {
            currentDirectory = directory;
            currentDir = directory.getPath();
            fileList = FileHideUtilsKt.getFilesList(currentDirectory);

            // The root is detected by comparing path strings, which tells the adapter whether
            // index 0 is a back row.
            if (directory.getPath().equals(rootFolder.getPath())) {
                adapter.setRootFolder(true);
            } else {
                adapter.setRootFolder(false);
            }

            adapter.setFileList(fileList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returning false at the root lets the host handle back. Anywhere else back is consumed,
        // moving up one level when a parent exists.
        if (currentDirectory.getPath().equals(rootFolder.getPath())) {
            return false;
        } else {
            if (currentDirectory.getParentFile() != null) {
                loadFileList(currentDirectory.getParentFile());
            }

            return true;
        }
    }

    private ActionMode.Callback modeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.action_menu_file_hide, menu);
            // Stored on both sides: the fragment finishes the mode later, and the adapter needs it
            // to switch taps into selection toggling.
            mActionMode = mode;
            adapter.setActionMode(mActionMode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.menu_hide:

                    // This is the adapter's own list object, not a copy, so the task iterates the
                    // live selection.
                    selectedFileList = adapter.getSelectedFileList();
                    new MoveHideFile(selectedFileList).execute();
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Redraws the rows and drops the mode from both fields, so taps navigate again and the
            // next long-press can start a new mode.
            adapter.notifyDataSetChanged();
            mActionMode = null;
            adapter.setActionMode(null);
            adapter.clearSelectedFileList();
        }
    };

    private class MoveHideFile extends AsyncTask<String, String, String> {

        private List<File> fileList;

        public MoveHideFile(List<File> selectedFileList) {

            this.fileList = selectedFileList;
        }

        /**
         * Copies one file in 1 KB chunks while reporting percent done, then asks NewFileUtils to
         * delete the source. With currentDir /storage/emulated/0/DCIM and a file named a.jpg, the
         * copy lands at <filesDir>/<root_directory>//storage/emulated/0/DCIM/a.jpg. Any exception
         * is logged, and the caller moves on to the next file.
         */
        private void hideFile(File file) {
            String inputPath = file.getPath();
            String outputPath = getActivity().getFilesDir().getAbsolutePath() + File.separator + getString(R.string.root_directory) + File.separator + currentDir + File.separator;
            // Name and folder are split at the last '/', so the folder keeps its trailing slash
            // and joining the two rebuilds inputPath.
            String inputFileName = inputPath.substring(inputPath.lastIndexOf("/") + 1);
            String inputPathFolder = inputPath.substring(0, inputPath.lastIndexOf("/") + 1);

            try {
                File newFolder = new File(outputPath);
                if (!newFolder.exists()) {
                    newFolder.mkdirs();
                }

                long totalFileSize = file.length();
                long totalFileSizeRead = 0;
                InputStream inputStream = new FileInputStream(inputPathFolder + inputFileName);
                FileOutputStream out = new FileOutputStream(outputPath + inputFileName);
                int read = 0;
                byte[] buffer = new byte[1024];
                while ((read = inputStream.read(buffer)) != -1) {
                    totalFileSizeRead = totalFileSizeRead + read;
                    // Percent is computed from the bytes read so far, so 512 of 2048 bytes gives
                    // 25. An empty file never enters the loop, so a zero totalFileSize is never
                    // used as a divisor.
                    publishProgress("" + (int) ((totalFileSizeRead * 100) / totalFileSize));
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                inputStream.close();

                // Reached only when the copy finished without an exception, so a failed copy
                // leaves the source in place.
                NewFileUtils.deleteFile(getActivity(), Uri.fromFile(new File(inputPathFolder + inputFileName)));

            } catch (FileNotFoundException fnfe1) {
                Log.e("tag", fnfe1.getMessage());
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
        }

        /**
         * Walks a selected folder depth first and hides each file with currentDir set to that
         * file's own parent, so nested folders are mirrored as well.
         */
        private void diveFolder(File file) {

            List<File> fileList = FileHideUtilsKt.getFilesList(file);
            for (File f : fileList) {
                // Skips the entry whose path is the literal /storage/emulated/0, and any entry
                // whose path is a prefix of the folder being walked.
                if (f.getPath().equals("/storage/emulated/0") || file.getPath().startsWith(f.getPath())) {
                    continue;
                }
                if (f.isFile()) {
                    currentDir = f.getParentFile().getPath();
                    hideFile(f);
                } else {
                    diveFolder(f);
                }
            }

            // File.delete removes a directory only when it is empty, so a folder that still holds
            // anything stays.
            file.delete();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable horizontal bar from 0 to 100. The same dialog field is reassigned
            // on every run of the task.
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setMax(100);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.setTitle("Hide File/Folder");
            dialog.setMessage("Hiding file/folder. Please wait...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Top-level files, like the nested ones, are mirrored under their own parent.
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                if (file.isFile()) {
                    currentDir = file.getParentFile().getPath();
                    hideFile(file);
                } else {
                    diveFolder(file);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Each update carries one percent string from hideFile, so the bar restarts for every
            // file.
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Finishing triggers onDestroyActionMode. Reloading then shows only the entries that
            // were not moved. The mode may have ended already, e.g. when the activity was recreated.
            if (mActionMode != null) mActionMode.finish();
            // This also runs when no mode was left to finish, so the selection is emptied either
            // way.
            adapter.clearSelectedFileList();
            loadFileList(currentDirectory);
        }
    }
}
