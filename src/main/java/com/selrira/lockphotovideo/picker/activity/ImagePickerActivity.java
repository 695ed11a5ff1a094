/*
 * Reads the builder's extras and loads every image or video row from MediaStore, newest first. It
 * keeps the rows in media, with the distinct parent-folder names in order of first appearance. One
 * ListView shows either the folder names or the items of one folder (all items outside folder
 * mode), and showingFolders says which, so a tap either opens a folder or toggles an item.
 * Selections live in a path-keyed map that persists across folders. Done returns the map's values
 * under "selectedImages" with RESULT_OK, and Back from a folder's items returns to the folder
 * list.
 */
package com.selrira.lockphotovideo.picker.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.picker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's images or videos from MediaStore. In folder mode the folders come first, then
 * the items of the folder tapped. Done hands back the selection.
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Every loaded item, newest first. showItems filters it into shown.
     */
    private final List<Image> media = new ArrayList<>();
    /**
     * Holds bare folder names, so items whose parent folders share a name in different places are
     * listed under one entry.
     */
    private final List<String> mediaFolders = new ArrayList<>();
    /**
     * Keyed by path, so an item picked in one folder is still checked when that folder is shown
     * again. LinkedHashMap keeps pick order, and that is the order returned.
     */
    private final Map<String, Image> selected = new LinkedHashMap<>();
    /**
     * Maps list positions to items for whatever showItems displayed last. toggle reads it by the
     * tapped position.
     */
    private final List<Image> shown = new ArrayList<>();
    private boolean folderMode;
    private boolean showingFolders;
    private int limit;
    private Toolbar toolbar;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        list = (ListView) findViewById(R.id.picker_list);

        Intent intent = getIntent();
        folderMode = intent.getBooleanExtra(ImagePicker.EXTRA_FOLDER_MODE, false);
        // Defaults to 1 when the extra is absent, although ImagePicker.start always sets it.
        limit = intent.getIntExtra(ImagePicker.EXTRA_LIMIT, 1);
        // Pre-selected items seed the map, so they count toward the limit and come first in the
        // result.
        ArrayList<Image> origin = intent.getParcelableArrayListExtra(ImagePicker.EXTRA_ORIGIN);
        if (origin != null) {
            for (Image image : origin) {
                selected.put(image.getPath(), image);
            }
        }
        loadMedia(intent.getBooleanExtra(ImagePicker.EXTRA_VIDEO, false));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showingFolders) {
                    showItems(mediaFolders.get(position));
                } else {
                    toggle(position);
                }
            }
        });
        findViewById(R.id.picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages", new ArrayList<>(selected.values())));
                finish();
            }
        });

        if (folderMode) {
            showFolders();
        } else {
            showItems(null);
        }
    }

    private void loadMedia(boolean video) {
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        // try-with-resources closes the cursor. A null cursor skips the loop and leaves both lists
        // empty.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 1 is DISPLAY_NAME and column 0 is DATA, following the projection order
                // above.
                Image image = new Image(cursor.getString(1), cursor.getString(0));
                media.add(image);
                // The list keeps first-seen order, so the folder of the newest item comes first.
                if (!mediaFolders.contains(folderOf(image))) {
                    mediaFolders.add(folderOf(image));
                }
            }
        }
    }

    private String folderOf(Image image) {
        // Takes only the immediate parent's name: /sdcard/DCIM/Camera/a.jpg gives "Camera".
        return new File(image.getPath()).getParentFile().getName();
    }

    private void showFolders() {
        showingFolders = true;
        toolbar.setTitle(getIntent().getStringExtra(ImagePicker.EXTRA_FOLDER_TITLE));
        // With no choice mode, the folder rows show no checkmarks.
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mediaFolders));
    }

    private void showItems(String folder) {
        showingFolders = false;
        toolbar.setTitle(getIntent().getStringExtra(ImagePicker.EXTRA_IMAGE_TITLE));
        shown.clear();
        List<String> names = new ArrayList<>();
        for (Image image : media) {
            // A null folder, which is passed outside folder mode, lets every item through.
            if (folder == null || folder.equals(folderOf(image))) {
                shown.add(image);
                names.add(image.getName());
            }
        }
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Restores the check states from the map after the new adapter is set, since the new list
        // starts unchecked.
        for (int i = 0; i < shown.size(); i++) {
            list.setItemChecked(i, selected.containsKey(shown.get(i).getPath()));
        }
    }

    private void toggle(int position) {
        Image image = shown.get(position);
        // remove doubles as the test: a non-null result means the item was picked and is now
        // unpicked. Otherwise the item is added if there is room.
        if (selected.remove(image.getPath()) == null) {
            // With limit 3 and three items already picked, a fourth tap shows a toast and leaves
            // that item unpicked. Origin items count toward the three.
            if (selected.size() < limit) {
                selected.put(image.getPath(), image);
            } else {
                Toast.makeText(this, getString(R.string.picker_limit, limit), Toast.LENGTH_SHORT).show();
            }
        }
        // The ListView already flipped the row's check on the tap, so the check is reset from the
        // map, which undoes a refused pick.
        list.setItemChecked(position, selected.containsKey(image.getPath()));
    }

    @Override
    public void onBackPressed() {
        // Outside folder mode, or while the folder list is showing, Back leaves without setting a
        // result.
        if (folderMode && !showingFolders) {
            showFolders();
        } else {
            super.onBackPressed();
        }
    }
}
