/*
 * Shows the signed-in user's cloud files in a grid, uploads photos and videos to Firebase Storage,
 * and downloads or deletes them, keeping a per-user usedStorage total in the Realtime Database. An
 * upload puts the object at users/<uid>/<images|video>/<name>, pushes a StorageFile record under
 * files/<uid> and adds the uploaded byte count to users/<uid>; a delete reverses all three steps.
 * Two listeners set up in onCreate drive the screen: one on users/<uid> fills the usage bar, and
 * one on files/<uid> rebuilds downloadURLs and the adapter from each record's download URL. Grid
 * positions index downloadURLs, so taps, selection and the action mode all rely on that list
 * matching the adapter. Videos appear through PNG thumbnails under video/thumbnails, and their
 * paths are rewritten back into the video path to open, download or delete the video.
 */
package com.selrira.lockphotovideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.selrira.lockphotovideo.adapter.ImageAdapterFirebase;
import com.selrira.lockphotovideo.auth.LoginActivity;
import com.selrira.lockphotovideo.auth.User;
import com.selrira.lockphotovideo.iap.BillingManager;
import com.selrira.lockphotovideo.picker.activity.ImagePicker;
import com.selrira.lockphotovideo.picker.activity.VideoPicker;
import com.selrira.lockphotovideo.picker.model.Image;
import com.selrira.lockphotovideo.utils.StorageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CloudActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    Toolbar toolbar;
    ProgressBar progressBar, loading;
    TextView storage_percent, storage_usage;
    GridView gridView;
    /**
     * Download URLs of the image and video-thumbnail entries, in the order their lookups finished;
     * each listing replaces it with a new list, and adapter positions index straight into it.
     */
    List<Uri> downloadURLs;
    /**
     * Rebuilt after every URL added during a listing, so it always wraps the current downloadURLs;
     * selection state is kept in this adapter and read by the action mode.
     */
    ImageAdapterFirebase mAdapter;
    /**
     * Read once in onCreate; null means no signed-in account, which sends the user away in
     * onCreate and is checked again by both uploadFileFirebase overloads.
     */
    FirebaseUser user;
    // The usage and file-list listeners kept from onCreate, removed again in onDestroy
    ValueEventListener usersListener, filesListener;
    /**
     * Request codes handed to the pickers and matched in onActivityResult to choose between the
     * images and video folders.
     */
    public static final int REQUEST_CODE_PICKER_PHOTO = 2000;
    public static final int REQUEST_CODE_PICKER_VIDEO = 2001;
    /**
     * Last picker result; it is also passed back to the pickers as origin, and each successful
     * pick replaces it.
     */
    private ArrayList<Image> images = new ArrayList<>();
    /**
     * Placeholder shown when files/<uid> has no records and hidden as soon as a listing finds one.
     */
    RelativeLayout no_files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come before
        // super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);

        // billingManager must be set before checkStorageSpace and the renewal check below, since
        // both read it.
        billingManager = BillingManager.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The toolbar becomes the support action bar, so its home arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        toolbar.setTitle(getResources().getString(R.string.cloud_and_backup));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // PROGRESSBAR
        storage_percent = (TextView) findViewById(R.id.storage_percent);
        storage_usage = (TextView) findViewById(R.id.storage_usage);
        progressBar = (ProgressBar) findViewById(R.id.storage_progress);
        loading = (ProgressBar) findViewById(R.id.loading_progress);
        gridView = (GridView) findViewById(R.id.gridview);
        no_files = (RelativeLayout) findViewById(R.id.lout_no_files);
        // A null user here decides both the share-intent branch and the listener setup further
        // down.
        user = FirebaseAuth.getInstance().getCurrentUser();

        // Sets has1GB and has5GB from owned subscriptions; the storage_add dialog uses them to
        // offer only sizes not yet owned.
        checkStorageSpace();

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // storage_autorenew_count throttles the cancelled-renewal toast: when renewal is off but
        // tier 1 is unlocked, the toast shows at count 0, the count is reset to 24, and each later
        // onCreate lowers it by one. Example: creation 1 shows and stores 24, creations 2 to 25
        // step down to 0, and creation 26 shows it again, so it appears on every 25th creation.
        if(!billingManager.checkStorageRenew()) {
            if(billingManager.checkUnlockTier1()) {
                int autorenewCount = prefs.getInt("storage_autorenew_count", 0);
                if(autorenewCount == 0) {
                    Toast.makeText(this, getResources().getString(R.string.storage_autorenew_cancelled), Toast.LENGTH_LONG).show();
                    prefs.edit().putInt("storage_autorenew_count", 24).apply();
                } else {
                    prefs.edit().putInt("storage_autorenew_count", autorenewCount - 1).apply();
                }
            }
        }

        Intent intent = getIntent();

        // A share into the app carries Shared and Type extras; several items arrive as an
        // imageUris list with Type Image_Multiple or Video_Multiple, and one item arrives as the
        // intent data with a MIME type in Type.
        if(intent.hasExtra("Shared") && intent.hasExtra("Type")) {
            if (user != null) {
                String TAG = "upload";
                // Type chooses the Storage folder: Image_Multiple goes to images and
                // Video_Multiple to video.
                if (intent.getStringExtra("Type").equals("Image_Multiple") ||
                        intent.getStringExtra("Type").equals("Video_Multiple")){
                    // imageUris may be absent or empty; the size checks below then skip the upload
                    // without a toast.
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra("imageUris");
                    if(intent.getStringExtra("Type").startsWith("Image")){
                        if (imageUris != null && imageUris.size() > 0) {
                            Toast.makeText(this, getResources().getString(R.string.upload_cloud_started), Toast.LENGTH_SHORT).show();
                            sendNotification(getResources().getString(R.string.upload_cloud), getResources().getString(R.string.upload_cloud_started));

                            // Each URI uses the content-resolver overload, which reads its name
                            // and size from a cursor; an exception on one item shows a toast and
                            // the loop goes on to the next.
                            for(Uri u : imageUris){
                                Log.d(TAG, "action_send_multile: Selected: " + imageUris.size());
                                try {
                                    uploadFileFirebase("images", u);
                                }catch (Exception e) {
                                    Toast.makeText(this, getResources().getString(R.string.error_uploading), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        // Same flow as the image branch, but every item is uploaded to the video
                        // folder, which also makes a thumbnail for it.
                        if (imageUris != null && imageUris.size() > 0) {
                            Toast.makeText(this, getResources().getString(R.string.upload_cloud_started), Toast.LENGTH_SHORT).show();
                            sendNotification(getResources().getString(R.string.upload_cloud), getResources().getString(R.string.upload_cloud_started));

                            for(Uri u : imageUris){
                                Log.d(TAG, "action_send_multile: Selected: " + imageUris.size());
                                try {
                                    uploadFileFirebase("video", u);
                                } catch (Exception e) {
                                    Toast.makeText(this, getResources().getString(R.string.error_uploading), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } else {
                    // For a single item, any Type not starting with image/ is sent to the video
                    // folder, and only the image branch shows the started toast and notification
                    // here.
                    Uri imageUri = intent.getData();
                    if (imageUri != null) {
                        if (intent.getStringExtra("Type").startsWith("image/")) {
                            Toast.makeText(this, getResources().getString(R.string.upload_cloud_started), Toast.LENGTH_SHORT).show();
                            sendNotification(getResources().getString(R.string.upload_cloud), getResources().getString(R.string.upload_cloud_started));
                            // The two-argument overload looks up the display name and size itself,
                            // since a shared URI carries neither.
                            uploadFileFirebase("images", imageUri);
                        } else {
                            uploadFileFirebase("video", imageUri);
                        }
                    }
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.need_login_for_feature), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }

        // Without an account, tier-1 owners are sent to log in and everyone else gets a
        // pro-feature toast and PasscodeActivity; the refresh button, buy-extra button and
        // database listeners are wired only when a user exists.
        if(user == null){
            if(billingManager.checkUnlockTier1()) {
                Toast.makeText(this, getResources().getString(R.string.need_login_for_feature), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.this_is_pro_feature), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, PasscodeActivity.class));
                finish();
            }
        } else {
            findViewById(R.id.cloud_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-shot re-listing, separate from the long-lived filesListener.
                    refreshFiles();
                }
            });

            findViewById(R.id.storage_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With both the 1 GB and 5 GB extras owned there is nothing left to offer, so
                    // only a toast is shown.
                    if(has5GB && has1GB) {
                        Toast.makeText(CloudActivity.this, getResources().getString(R.string.buy_extra_has_all), Toast.LENGTH_SHORT).show();
                    } else {
                        final Dialog dialog = new Dialog(CloudActivity.this);
                        dialog.setContentView(R.layout.custom_buyextra_popup);
                        // Tapping outside dismisses the dialog without buying.
                        dialog.setCanceledOnTouchOutside(true);
                        Button button = (Button) dialog.findViewById(R.id.extra_buy);
                        final Spinner space = (Spinner) dialog.findViewById(R.id.extra_select_space);
                        final Spinner month = (Spinner) dialog.findViewById(R.id.extra_select_month);
                        List<String> spacelist = new ArrayList<String>();
                        List<String> monthlist = new ArrayList<String>();
                        // The size list holds only sizes not yet owned: with neither owned it
                        // shows 1 then 5, with 1 GB owned only 5, and the else branch above means
                        // it is never empty.
                        if(!has1GB){
                            spacelist.add("1");
                        }
                        if(!has5GB){
                            spacelist.add("5");
                        }
                        // Month choices are fixed at 1, 3, 6 and 12.
                        monthlist.add("1");
                        monthlist.add("3");
                        monthlist.add("6");
                        monthlist.add("12");
                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(CloudActivity.this,
                                android.R.layout.simple_spinner_item, spacelist);
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(CloudActivity.this,
                                android.R.layout.simple_spinner_item, monthlist);
                        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        space.setAdapter(adapter1);
                        month.setAdapter(adapter2);
                        // Selection 0 preselects the first entry, so getSelectedItem below is
                        // never null.
                        space.setSelection(0);
                        month.setSelection(0);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The spinner strings are parsed back to ints: size 5 with month
                                // 12 calls buyExtraStorage(5, 12).
                                dialog.dismiss();
                                billingManager.buyExtraStorage(Integer.valueOf(space.getSelectedItem().toString()),
                                        Integer.valueOf(month.getSelectedItem().toString()));
                                Log.d("extra", "onClick: Spinner: " + space.getSelectedItem().toString() + " GB Space for " + month.getSelectedItem().toString() + " months");
                            }
                        });

                        dialog.show();
                    }
                }
            });

            // Kept in usersListener so onDestroy can detach it; it fires once now and again on
            // every change to users/<uid>, so the usage text follows uploads and deletes.
            usersListener = FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User u = dataSnapshot.getValue(User.class);
                    // The record is read two ways: the getters feed the text and toMap feeds the
                    // percentage.
                    Map<String, Object> umap = u.toMap();
                    Log.d("cloud", "onDataChange: " + umap.toString());

                    // si true gives decimal units, so 1,500,000 bytes shows as 1.5 MB.
                    String used = CloudActivity.humanReadableByteCount(u.getUsedStorage(), true);
                    String total = CloudActivity.humanReadableByteCount(u.getTotalStorage(), true);
                    String status = used + " / " + total;
                    storage_usage.setText(status);

                    // The float cast before dividing keeps the fraction: 250,000,000 used of
                    // 1,000,000,000 gives 0.25 * 100 = 25.0, shown as %25. A total of 0 divides a
                    // float by zero, giving Infinity or NaN rather than throwing.
                    float per = ((float) Long.valueOf(umap.get("usedStorage").toString()) / Long.valueOf(umap.get("totalStorage").toString())) * 100;
                    Log.d("cloud", "onDataChange: %" + Math.round(per));
                    storage_percent.setText("%" + Math.round(per));

                    // Secondary progress gets the truncated value, so 25.9 shows 25 on the bar
                    // while the text above rounds to 26.
                    progressBar.setSecondaryProgress((int) per);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("cloud", "onCancelled: " + databaseError.getMessage());
                }
            });

            // Kept in filesListener for onDestroy. Each change to files/<uid> starts a fresh
            // downloadURLs and videoCount, then asks Storage for the download URL of every record;
            // results are added as they arrive.
            filesListener = FirebaseDatabase.getInstance().getReference("files").child(user.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    // With records present the spinner stays up until checkFinish sees every
                    // record accounted for; with none the grid is cleared and the placeholder
                    // shown.
                    if(dataSnapshot.getChildrenCount() > 0) {
                        loading.setVisibility(View.VISIBLE);
                        no_files.setVisibility(View.GONE);
                    } else {
                        gridView.setAdapter(null);
                        no_files.setVisibility(View.VISIBLE);
                    }
                    // Starting a new list drops every URL from the previous listing, so positions
                    // always refer to the latest one.
                    downloadURLs = new ArrayList<>();
                    videoCount = 0;
                    for (final DataSnapshot ds : dataSnapshot.getChildren()) {
                        final StorageFile sf = ds.getValue(StorageFile.class);
                        Log.d("cloud", "onDataChange: File: " + sf.getFilepath() + sf.getFilename());
                        // filepath + filename rebuilds the object path, e.g. /users/<uid>/images/
                        // + a.jpg.
                        final StorageReference sRef = FirebaseStorage.getInstance().getReference(sf.getFilepath() + sf.getFilename());
                        sRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // Download URLs encode each slash of the object path as %2F, so
                                // these checks match users/<uid>/images/ and the video thumbnails
                                // folder; anything else, such as a video file itself, is only
                                // counted.
                                if(uri.toString().contains("%2Fimages%2F") ||
                                        uri.toString().contains("%2Fvideo%2Fthumbnails%2F")) {
                                    downloadURLs.add(uri);
                                    // A new adapter is set after every added URL, so the grid
                                    // grows as lookups finish.
                                    mAdapter = new ImageAdapterFirebase(getApplicationContext(), downloadURLs, "image");
                                    gridView.setAdapter(mAdapter);
                                } else {
                                    videoCount++;
                                }
                                // Runs after every success so the spinner hides once images plus
                                // thumbnails plus other files equal the record count.
                                checkFinish(dataSnapshot.getChildrenCount());
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A record whose object cannot be resolved is removed from
                                // files/<uid>; that write changes the node again, so this listener
                                // runs once more with one record fewer.
                                Log.d("cloud", "onFailure: " + e.getMessage() + " - " + sf.getFilepath() + sf.getFilename());
                                loading.setVisibility(View.GONE);
                                ds.getRef().setValue(null);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        // A long press toggles selection at that position and may start the action mode; returning
        // true keeps the press from also counting as a tap.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                onListItemSelect(i);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // With no action mode a tap opens the item; during selection it toggles the item
                // instead.
                if(mActionMode == null) {
                    final Uri itemURI = downloadURLs.get(position);
                    if(itemURI.toString().contains("%2Fvideo%2Fthumbnails%2F")) {
                        // getPath returns the decoded path, so the video path comes from the later
                        // replaces. Example: a path ending
                        // users/<uid>/video/thumbnails/clip.mp4.png loses .png, is split on the
                        // uid to keep /video/thumbnails/clip.mp4, and drops /thumbnails to give
                        // /video/clip.mp4.
                        String videoPath = itemURI.getPath().replace("%2Fthumbnails", "")
                                .replace(".png", "")
                                .replace("%2F", "/").split(user.getUid())[1].replace("/thumbnails", "");
                        Log.d("cloud", "onItemClick: Video: " + videoPath);

                        // The last segment, e.g. clip.mp4 from /video/clip.mp4.
                        final String filename = videoPath.split("/")[videoPath.split("/").length - 1];

                        // The video's URL is fetched before any menu appears, so a missing video
                        // shows the cannot-open toast instead of the menu.
                        final StorageReference sRef = FirebaseStorage.getInstance().getReference("users").child(user.getUid()).child(videoPath);
                        sRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(final Uri mUri) {
                                // Built inside the success callback so Open can use mUri directly.
                                PopupMenu popup = new PopupMenu(CloudActivity.this, view);
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()){
                                            case R.id.menu_open:
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    // The video is handed to a viewer by its download
                                                    // URL with an mp4 type; a failure to start one is
                                                    // caught and shown as a toast.
                                                    intent.setDataAndType(mUri, "video/mp4");
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    Toast.makeText(CloudActivity.this, "", Toast.LENGTH_SHORT).show();
                                                }
                                                return true;
                                            case R.id.menu_delete:
                                                // The delete is only carried out once the Yes button
                                                // in the dialog is pressed.
                                                final Dialog dialog = new Dialog(CloudActivity.this);
                                                dialog.setContentView(R.layout.custom_delete_popup);

                                                Button yes = (Button) dialog.findViewById(R.id.delete_popup_btn_yes);
                                                yes.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        // Two deletes, one for the video under
                                                        // /users/<uid>/video/ and one for clip.mp4.png under
                                                        // /users/<uid>/video/thumbnails/; both paths match
                                                        // the filepath form the upload methods store, with
                                                        // leading and trailing slashes.
                                                        deleteFile(filename, "/users/" + user.getUid() + videoPath.replace(filename, ""));
                                                        deleteFile(filename + ".png", "/users/" + user.getUid() + videoPath.replace(filename, "").replace("/video", "/video/thumbnails"));
                                                    }
                                                });

                                                Button no = (Button) dialog.findViewById(R.id.delete_popup_btn_no);
                                                no.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Log.d("delete", "onClick: iptal");
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialog.show();
                                                return true;
                                            case R.id.menu_download:
                                                // Saved under external storage in the
                                                // Video_Output_Path folder, using the video's own
                                                // name.
                                                String mainDirPath = getString(R.string.Video_Output_Path);
                                                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mainDirPath + File.separator;
                                                File local = new File(dirPath, filename);

                                                Toast.makeText(CloudActivity.this, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                                                // getFile writes the object into that local File;
                                                // the toasts report the result without refreshing
                                                // anything.
                                                sRef.getFile(local).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                                    @Override
                                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                        Toast.makeText(CloudActivity.this, getResources().getString(R.string.file_downloaded), Toast.LENGTH_SHORT).show();
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Toast.makeText(CloudActivity.this, getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                return true;
                                            default:
                                                return false;
                                        }
                                    }
                                });
                                // The popup menu shares the action_menu layout with showPopupMenu,
                                // but its clicks go to the listener above.
                                popup.getMenuInflater().inflate(R.menu.action_menu, popup.getMenu());
                                popup.show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(CloudActivity.this, getResources().getString(R.string.cannot_opened_video), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Images open in CloudViewImage, which receives the download URL as the
                        // url extra.
                        Intent intent = new Intent(CloudActivity.this, CloudViewImage.class);
                        intent.putExtra("url", itemURI);
                        startActivity(intent);
                    }
                } else {
                    // During selection a tap behaves like a long press and toggles the item.
                    onListItemSelect(position);
                }
            }
        });

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // The Material alert theme exists only from Lollipop on, so older devices use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(CloudActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(CloudActivity.this);
                }
                builder.setTitle(getResources().getString(R.string.fab_add_media));
                builder.setMessage(getResources().getString(R.string.select_media));
                builder.setPositiveButton(getResources().getString(R.string.photo_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Photo picker in folder and multi mode, at most 5 items, with the last
                        // selection passed back as origin; the result comes back through
                        // onActivityResult with REQUEST_CODE_PICKER_PHOTO.
                        ImagePicker.create(CloudActivity.this)
                                .folderMode(true) // folder mode
                                .folderTitle(getResources().getString(R.string.photo_text)) // folder selection title
                                .imageTitle(getResources().getString(R.string.tap_to_select))// image selection title
                                .multi() // multi mode
                                .limit(5) // max images can be selected
                                .showCamera(false) // show camera or not
                                .imageDirectory("Camera")   // directory name for captured image
                                .origin(images) // original selected images, used in multi mode
                                .start(REQUEST_CODE_PICKER_PHOTO)// start image picker activity with request code
                        ;

                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.video_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Video picker with the same settings, returning through onActivityResult
                        // with REQUEST_CODE_PICKER_VIDEO.
                        VideoPicker.create(CloudActivity.this)
                                .folderMode(true) // folder mode
                                .folderTitle(getResources().getString(R.string.video_text)) // folder selection title
                                .imageTitle(getResources().getString(R.string.tap_to_select)) // image selection title
                                .multi() // multi mode
                                .showCamera(false) // show camera or not
                                .limit(5) // max videos can be selected
                                .origin(images) // original selected images, used in multi mode
                                .start(REQUEST_CODE_PICKER_VIDEO) // start video picker activity with request code
                        ;
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_info);
                // Cancelable, so back or an outside tap closes the dialog without opening a
                // picker.
                builder.setCancelable(true).show();
            }
        });
    }

    /**
     * Clicks go to onMenuItemClick in this class, which returns false for every item.
     */
    public void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.action_menu, popup.getMenu());
        popup.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads owned subscriptions again on each resume so a purchase made in the meantime
        // enables the right flags; the flags are only ever set to true here.
        checkStorageSpace();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pickers return their list as selectedImages; each entry's path becomes a file URI
        // uploaded with its name and length, so this path needs no content-resolver query.
        if (requestCode == REQUEST_CODE_PICKER_PHOTO) {

            if (resultCode == RESULT_OK && data != null) {
                // The result replaces images, so the next picker opens with it as origin.
                images = data.getParcelableArrayListExtra("selectedImages");
                Log.d("add", "onActivityResult: Selected: " + images.size());

                if(images.size() > 0) {
                    for (int p = 0; p < images.size(); p++) {
                        try {
                            File file = new File(images.get(p).getPath());
                            Log.d("add", "onActivityResult: " + file.toString());
                            // file.length() is the size used for the quota check; a file that does
                            // not exist reports 0.
                            uploadFileFirebase("images", Uri.fromFile(file), file.getName(), file.length());
                        } catch (Exception e) {
                            Toast.makeText(this, getResources().getString(R.string.error_uploading), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } else if(requestCode == REQUEST_CODE_PICKER_VIDEO){
            if(resultCode == RESULT_OK && data != null){
                // Same flow as the photo branch, but every item goes to the video folder, which
                // also makes a thumbnail for it.
                images = data.getParcelableArrayListExtra("selectedImages");
                Log.d("add", "onActivityResult: Selected: " + images.size());

                if(images.size() > 0) {
                    for (int p = 0; p < images.size(); p++) {
                        try {
                            File file = new File(images.get(p).getPath());
                            Log.d("add", "onActivityResult: " + file.toString());
                            uploadFileFirebase("video", Uri.fromFile(file), file.getName(), file.length());
                        } catch (Exception e) {
                            Toast.makeText(this, getResources().getString(R.string.error_uploading), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the files/<uid> record whose filepath and filename both match, reads the object's size
     * from Storage metadata, deletes the object, subtracts that size from usedStorage and removes
     * the record. filepath must be in the stored form, with leading and trailing slashes, e.g.
     * /users/<uid>/images/ for a.jpg. The listener removes itself after the first snapshot, so
     * this is a single lookup.
     */
    public void deleteFile(final String filename, final String filepath) {
        // Hidden again when the usage update ends or the delete fails.
        loading.setVisibility(View.VISIBLE);
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("files").child(user.getUid());
        dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(final DataSnapshot data : dataSnapshot.getChildren()){
                    StorageFile sf = data.getValue(StorageFile.class);
                    // Both fields must match, since the same filename can exist in images and in
                    // video.
                    if(sf.getFilepath().equals(filepath)){
                        if(sf.getFilename().equals(filename)) {
                            final StorageReference sRef = FirebaseStorage.getInstance().getReference(filepath + filename);
                            // The size is read before deleting because it can no longer be read
                            // once the object is gone.
                            sRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                @Override
                                public void onSuccess(final StorageMetadata storageMetadata) {
                                    final DatabaseReference uRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());

                                    sRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            // One-shot as well: the listener removes itself after
                                            // its first read, which supplies the current
                                            // usedStorage.
                                            uRef.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    User u = dataSnapshot.getValue(User.class);
                                                    // Example: 5,000,000 used and a 1,200,000-byte
                                                    // object leave 3,800,000.
                                                    u.updateUsedStorage(u.usedStorage - storageMetadata.getSizeBytes());

                                                    uRef.setValue(u);
                                                    // Removing the record also makes the long-lived
                                                    // filesListener list the files again.
                                                    data.getRef().setValue(null);

                                                    Toast.makeText(CloudActivity.this, getResources().getString(R.string.cloud_file_deleted), Toast.LENGTH_SHORT).show();
                                                    loading.setVisibility(View.GONE);
                                                    uRef.removeEventListener(this);
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // A failed delete only hides the spinner; the record
                                            // and the usage total stay as they were.
                                            loading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
                // Removed once the snapshot has been scanned; lookups already started go on in
                // their own callbacks.
                dbRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same lookup, delete, usage update and record removal as the two-argument overload; the
     * multi-select delete calls this form with the loop index as position.
     */
    public void deleteFile(final String filename, final String filepath, final int position) {
        loading.setVisibility(View.VISIBLE);
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("files").child(user.getUid());
        dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(final DataSnapshot data : dataSnapshot.getChildren()){
                    StorageFile sf = data.getValue(StorageFile.class);
                    if(sf.getFilepath().equals(filepath)){
                        if(sf.getFilename().equals(filename)) {
                            final StorageReference sRef = FirebaseStorage.getInstance().getReference(filepath + filename);
                            sRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                @Override
                                public void onSuccess(final StorageMetadata storageMetadata) {
                                    final DatabaseReference uRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());

                                    sRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            uRef.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    User u = dataSnapshot.getValue(User.class);
                                                    // Example: 2,400,000 used and a 400,000-byte
                                                    // thumbnail leave 2,000,000.
                                                    u.updateUsedStorage(u.usedStorage - storageMetadata.getSizeBytes());

                                                    uRef.setValue(u);
                                                    data.getRef().setValue(null);

                                                    Toast.makeText(CloudActivity.this, getResources().getString(R.string.cloud_file_deleted), Toast.LENGTH_SHORT).show();
                                                    loading.setVisibility(View.GONE);
                                                    uRef.removeEventListener(this);
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            loading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
                // One snapshot is enough, so the listener is detached right after the scan.
                dbRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Upload path for content URIs from share intents: the content resolver supplies display name
     * and size, and the upload goes ahead only if no object exists at users/<uid>/<dir>/<name> and
     * the size fits the quota. An existing name ends with an already-exist toast instead of
     * overwriting the object.
     */
    public void uploadFileFirebase(final String CurrentMainDir, final Uri uri){
        if(user != null){
            // The URI must be one the content resolver can query, since the cursor is used without
            // a null check.
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            /*
             * Get the column indexes of the data in the Cursor,
             * move to the first row in the Cursor, get the data,
             * and display it.
             */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // Only the first row is read; OpenableColumns gives a single row per URI.
            returnCursor.moveToFirst();
            final long filesize = returnCursor.getLong(sizeIndex);

            final String filename = returnCursor.getString(nameIndex);
            // The cursor is closed before any asynchronous work starts; name and size are kept in
            // finals for the callbacks.
            returnCursor.close();
            final StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // Object path e.g. users/<uid>/images/photo.jpg; the display name is used as is, so
            // two sources with the same name map to the same object.
            final StorageReference ref = storageRef.child("users/" + user.getUid() + "/" + CurrentMainDir + "/" + filename);
            // getDownloadUrl serves as an existence test: success means the object exists, and any
            // failure is taken as free to upload.
            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Toast.makeText(CloudActivity.this, filename + getResources().getString(R.string.already_exist), Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    DatabaseReference dbref = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
                    // Copied into a final local so the later callbacks keep using the same uid.
                    final String uid = user.getUid();
                    // One-shot read of users/<uid> for the quota; the listener removes itself at
                    // the end.
                    dbref.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            User u = dataSnapshot.getValue(User.class);
                            // The sum must stay strictly below the total: 900,000,000 used plus
                            // 100,000,000 against a 1,000,000,000 total is refused.
                            if(u.getUsedStorage() + filesize < u.getTotalStorage()) {
                                // showWarning false, so uploadUri posts no success notification
                                // and shows no failure toast on this path.
                                uploadUri(ref, uri, filename, uid, false);

                                // Videos also get a thumbnail: a micro thumbnail from
                                // uri.getPath() first, then a frame from MediaMetadataRetriever
                                // read through the content resolver; if the retriever throws, the
                                // micro thumbnail is kept.
                                if (CurrentMainDir.equals("video")) {
                                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);

                                    try {
                                        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
                                        mMMR.setDataSource(getApplicationContext(), uri);
                                        bitmap = mMMR.getFrameAtTime();
                                        mMMR.release();
                                    } catch (Exception e) {
                                        Log.d("cloud", "onDataChange: Thumbnail Error: " + e.toString());
                                    } finally {
                                        // finally runs whether or not the frame grab failed, so
                                        // <video>.png is written to the cache and sent to
                                        // <dir>/thumbnails/ through uploadFile, which also adds
                                        // its record and its bytes to usedStorage.
                                        File tfile = FileVideoThumb(bitmap, filename);
                                        StorageReference storageThumbRef = storageRef.child("users/" + uid + "/" + CurrentMainDir + "/thumbnails/" + tfile.getName());
                                        uploadFile(storageThumbRef, tfile, uid, false);
                                    }
                                }
                            } else {
                                Toast.makeText(CloudActivity.this, getResources().getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                            }
                            // Detaches after this one read so the quota check does not run again
                            // on later changes.
                            dbref.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
        } else {
            // Without a user nothing is uploaded; the login screen opens instead.
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Upload path for picker results, which already know name and size. Unlike the two-argument
     * overload it shows the started toast and notification before the existence check, and passes
     * showWarning true so success posts a notification and failure shows a toast.
     */
    public void uploadFileFirebase(final String CurrentMainDir, final Uri uri, final String filename, final long filesize){
        if(user != null){
            final StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            Toast.makeText(CloudActivity.this, getResources().getString(R.string.upload_cloud_started), Toast.LENGTH_SHORT).show();
            sendNotification(getResources().getString(R.string.upload_cloud), getResources().getString(R.string.upload_cloud_started));

            // Same object layout as the other overload: users/<uid>/<dir>/<filename>.
            final StorageReference ref = storageRef.child("users/" + user.getUid() + "/" + CurrentMainDir + "/" + filename);
            // An existing object with that name stops the upload, even though the started toast
            // was already shown.
            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Toast.makeText(CloudActivity.this, filename + getResources().getString(R.string.already_exist), Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    DatabaseReference dbref = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
                    final String uid = user.getUid();
                    dbref.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            User u = dataSnapshot.getValue(User.class);
                            // Same strict quota test as the other overload, using the caller's
                            // filesize.
                            if(u.getUsedStorage() + filesize < u.getTotalStorage()) {
                                uploadUri(ref, uri, filename, uid, true);

                                if (CurrentMainDir.equals("video")) {
                                    // Same thumbnail steps as the other overload; here uri is a
                                    // file URI, so uri.getPath() is the real file path.
                                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);

                                    try {
                                        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
                                        mMMR.setDataSource(getApplicationContext(), uri);
                                        bitmap = mMMR.getFrameAtTime();
                                        mMMR.release();
                                    } catch (Exception e) {
                                        Log.d("cloud", "onDataChange: Thumbnail Error: " + e.toString());
                                    } finally {
                                        // The thumbnail upload passes showWarning false, so only
                                        // the video itself produces a success notification.
                                        File tfile = FileVideoThumb(bitmap, filename);
                                        StorageReference storageThumbRef = storageRef.child("users/" + uid + "/" + CurrentMainDir + "/thumbnails/" + tfile.getName());
                                        uploadFile(storageThumbRef, tfile, uid, false);
                                    }
                                }
                            } else {
                                Toast.makeText(CloudActivity.this, getResources().getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                            }
                            dbref.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row, or the URI's own path when the query
     * gives no cursor or no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        // The six-argument query takes a cancellation signal, passed as null, and exists only from
        // Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cursor = getContentResolver().query(contentUri, null, null, null, null, null);
        } else {
            cursor = getContentResolver().query(contentUri, null, null, null, null);
        }
        if (cursor == null || !cursor.moveToFirst()) {
            return contentUri.getPath();
        }
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
    }

    /**
     * Reads the Images DATA column of the first row; any exception, including a missing column or
     * a null cursor, is logged and turned into an empty string, and a non-null cursor is closed
     * either way.
     */
    private String getRealPathFromURI(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToNext();
            String path = cursor.getString(column_index);
            return path;
        } catch (Exception e) {
            Log.e("cloud", "getRealPathFromURI Exception : " + e.toString());
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Hides the spinner once every record has a result, counting image and thumbnail URLs in
     * downloadURLs and other URLs in videoCount. Example: 5 records with 3 images, 1 thumbnail and
     * 1 video finish at 4 + 1 = 5. Failed lookups count toward neither, so each failure handler
     * hides the spinner itself.
     */
    public void checkFinish(long totalCount){
        if(totalCount == downloadURLs.size() + videoCount){
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Set at the start of onCreate and released in onDestroy.
     */
    private BillingManager billingManager;

    /**
     * Compares each owned subscription id with the four 1 GB and four 5 GB product strings; a
     * match sets the matching flag, and nothing here sets a flag back to false.
     */
    private void checkStorageSpace() {
        List<String> ownedSubs = billingManager.getOwnedSubs();
        for(String item : ownedSubs){
            Log.d("storage", "checkStorageSpace: Subscribtion: " + item);
            if(item.equals(getResources().getString(R.string.product_1gb_1m)) ||
                    item.equals(getResources().getString(R.string.product_1gb_3m)) ||
                    item.equals(getResources().getString(R.string.product_1gb_6m)) ||
                    item.equals(getResources().getString(R.string.product_1gb_12m))) {
                has1GB = true;
            } else if(item.equals(getResources().getString(R.string.product_5gb_1m)) ||
                    item.equals(getResources().getString(R.string.product_5gb_3m)) ||
                    item.equals(getResources().getString(R.string.product_5gb_6m)) ||
                    item.equals(getResources().getString(R.string.product_5gb_12m))) {
                has5GB = true;
            }
        }
    }

    /**
     * Takes the largest power of the unit not above the count and formats to one decimal. With si
     * true, 1,536,000 bytes gives exp = floor(log 1,536,000 / log 1000) = 2, prefix M, shown as
     * 1.5 MB; with si false, 2048 gives exp 1, prefix Ki, shown as 2.0 KiB.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Counts below one unit, including zero and negatives, return early, before the logarithm,
        // which has no finite value for them.
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp-1 indexes the prefix letters, so exp 1 is k or K and exp 6 is E; no long reaches exp
        // 7 in base 1000 or base 1024.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Non-null while the multi-select action mode is on; taps check it to choose between opening
     * and selecting.
     */
    ActionMode mActionMode;
    /**
     * Toggles the item in the adapter, starts the action mode on the first selection and finishes
     * it when the count falls to zero; the title is the count followed by the secili string.
     */
    private void onListItemSelect(int position){
        mAdapter.toggleSelection(position);
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        // The null checks keep a second action mode from starting and stop finish from being
        // called on a mode that is not running.
        if(hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(modeCallBack);
        else if(!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if(mActionMode != null)
            mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()) + getApplicationContext().getResources().getString(R.string.secili));
    }

    private ActionMode.Callback modeCallBack =new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Menu items are reached by index, so the menu needs at least three items: item 0 is
            // hidden, and items 1 and 2 get the download and delete icons.
            mode.getMenuInflater().inflate(R.menu.action_menu_firebase, menu);
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setIcon(R.drawable.download_white_24);
            menu.getItem(2).setIcon(R.drawable.ic_delete_white_24dp);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on this preparation pass.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId())
            {
                case R.id.menu_download:
                    // Selected positions are the keys of the adapter's SparseBooleanArray, and
                    // each one indexes downloadURLs.
                    SparseBooleanArray selected = mAdapter.getSelectedIds();
                    Toast.makeText(CloudActivity.this, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < selected.size(); i++) {
                        int position = selected.keyAt(i);
                        Uri itemURI = downloadURLs.get(position);
                        String uriPath = itemURI.getPath();

                        // getPath is decoded, so /video/ is found for thumbnails, and dropping
                        // .png turns the thumbnail name back into the video name.
                        boolean isVideo = uriPath.contains("/video/");
                        Log.d("download", "onActionItemClicked: isVideo: " + isVideo);
                        if(isVideo) {
                            uriPath = uriPath.replace(".png", "");
                        }

                        // Example: a path ending users/<uid>/video/thumbnails/clip.mp4 becomes
                        // /video/clip.mp4, and one ending users/<uid>/images/a.jpg becomes
                        // /images/a.jpg.
                        String videoPath = uriPath.replace("%2Fthumbnails", "")
                                .replace("%2F", "/").split(user.getUid())[1].replace("/thumbnails", "");
                        Log.d("download", "onActionItemClicked: PATH: " + uriPath);

                        // The last segment names the local file, so a download overwrites any file
                        // with the same name in that folder.
                        final String filename = videoPath.split("/")[videoPath.split("/").length - 1];

                        final StorageReference sRef = FirebaseStorage.getInstance().getReference("users").child(user.getUid()).child(videoPath);
                        Log.d("cloud", "onItemClick: Path: " + sRef.getPath());
                        String mainDirPath;
                        // Videos go to Video_Output_Path and images to Image_Output_Path, both
                        // under external storage.
                        if(isVideo){
                            mainDirPath = getString(R.string.Video_Output_Path);
                        } else {
                            mainDirPath = getString(R.string.Image_Output_Path);
                        }
                        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mainDirPath + File.separator;
                        final File local = new File(dirPath, filename);
                        Log.d("cloud", "onItemClick: Local: " + local.getAbsolutePath());
                        sRef.getFile(local).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Log.d("cloud", "onSuccess: File Downloaded: " + local.toString());
                                Toast.makeText(CloudActivity.this, "Dosya varsayılan klasöre indirildi!", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(CloudActivity.this, "İndirme başarısız.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // The mode ends as soon as the downloads are started; each finishes in its own
                    // callback.
                    mode.finish();
                    setNullToActionMode();
                    return true;
                case R.id.menu_delete:
                    // The selected ids are read now, before mode.finish below runs
                    // onDestroyActionMode and removeSelection.
                    final SparseBooleanArray selectedDelete = mAdapter.getSelectedIds();
                    final Dialog deletedialog = new Dialog(CloudActivity.this);
                    deletedialog.setContentView(R.layout.custom_delete_popup);

                    final Button yes = (Button) deletedialog.findViewById(R.id.delete_popup_btn_yes);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletedialog.dismiss();
                            for (int i = 0; i < selectedDelete.size(); i++) {
                                int position = selectedDelete.keyAt(i);
                                Uri itemURI = downloadURLs.get(position);
                                // A thumbnail entry deletes both the video and its thumbnail; the
                                // video path is rebuilt exactly as in the single-item tap.
                                if (itemURI.toString().contains("%2Fvideo%2Fthumbnails%2F")) {
                                    String videoPath = itemURI.getPath().replace("%2Fthumbnails", "")
                                            .replace(".png", "")
                                            .replace("%2F", "/").split(user.getUid())[1].replace("/thumbnails", "");
                                    Log.d("cloud", "onItemClick: Video: " + videoPath);

                                    final String filename = videoPath.split("/")[videoPath.split("/").length - 1];
                                    deleteFile(filename, "/users/" + user.getUid() + videoPath.replace(filename, ""));
                                    deleteFile(filename + ".png", "/users/" + user.getUid() + videoPath.replace(filename, "").replace("/video", "/video/thumbnails"), i);
                                } else {
                                    // Image entries: the whole URL is decoded, cut after the uid,
                                    // and the query starting at ?alt is removed by turning it into
                                    // # and splitting. Example:
                                    // .../users/<uid>/images/a.jpg?alt=media gives /images/a.jpg.
                                    String videoPath = Uri.decode(itemURI.toString())
                                            .split(user.getUid())[1].replace("?alt", "#").split("#")[0];

                                    final String filename = videoPath.split("/")[videoPath.split("/").length - 1];
                                    // The filepath becomes /users/<uid>/images/, the form stored
                                    // in the record.
                                    deleteFile(filename, "/users/" + user.getUid() + videoPath.replace(filename, ""), i);
                                }
                            }
                        }
                    });

                    Button no = (Button) deletedialog.findViewById(R.id.delete_popup_btn_no);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("delete", "onClick: iptal");
                            deletedialog.dismiss();
                        }
                    });

                    deletedialog.show();
                    // The dialog stays open after the mode finishes; its Yes handler uses only the
                    // captured selection and downloadURLs.
                    mode.finish();
                    setNullToActionMode();
                    return true;
                default:
                    // Unhandled items also clear the reference, and false leaves them to default
                    // handling.
                    setNullToActionMode();
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and the reference lets the next long press start a new mode.
            mAdapter.removeSelection();
            setNullToActionMode();
        }
    };

    public void setNullToActionMode(){
        // The null check only skips a needless assignment; either way mActionMode ends up null.
        if(mActionMode != null)
            mActionMode = null;
    }

    /**
     * Uploads a local file, used for video thumbnails, then in one read of users/<uid> adds the
     * uploaded bytes to usedStorage and pushes a StorageFile record whose filepath is the object
     * path minus the file name. Example: /users/<uid>/video/thumbnails/clip.mp4.png gives the
     * filepath /users/<uid>/video/thumbnails/.
     */
    public void uploadFile(final StorageReference ref, final File file, final String uid, final boolean showWarning) {
        final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference usersRef = firebaseDatabase.getReference("users").child(uid);

        // The usage and the record are only written after Storage reports success, so a failed
        // upload changes neither.
        ref.putFile(Uri.fromFile(file)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
                // One-shot read: it removes itself after updating, so later usage changes do not
                // add the bytes again.
                usersRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        // Example: 3,000,000 used plus a 20,000-byte thumbnail gives 3,020,000.
                        user.updateUsedStorage(user.usedStorage + taskSnapshot.getTotalByteCount());
                        usersRef.setValue(user);

                        StorageFile sFile = new StorageFile(file.getName(), ref.getPath().replace(file.getName(), ""), "downloadurl");
                        // push gives each record a generated key, so uploading the same name again
                        // adds a second record.
                        firebaseDatabase.getReference("files").child(uid).push().setValue(sFile);
                        // Thumbnails are uploaded with showWarning false, so they produce no
                        // notification of their own.
                        if(showWarning) {
                            sendNotification(getResources().getString(R.string.upload_cloud), "'" + file.getName() + "' " + getResources().getString(R.string.successfully_uploaded));
                        }
                        usersRef.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // With showWarning false a failed upload is silent.
                if(showWarning) {
                    Toast.makeText(CloudActivity.this, "'" + file.getName() + "' " + getResources().getString(R.string.failed_upload), Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Example: 250,000 of 1,000,000 bytes logs 25%; progress is only logged.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                Log.d("cloud", "onProgress: " + ((int) progress) + "%");
            }
        });
    }

    /**
     * Uploads from a URI; unlike uploadFile, the record push and the notification happen straight
     * on upload success, while the usedStorage addition waits for its own one-shot read of
     * users/<uid>.
     */
    public void uploadUri(final StorageReference ref, final Uri uri, final String filename, final String uid, final boolean showWarning) {
        final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference usersRef = firebaseDatabase.getReference("users").child(uid);

        ref.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
                usersRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        // getTotalByteCount is the uploaded size, e.g. 3,000,000 used plus 500,000
                        // uploaded gives 3,500,000.
                        user.updateUsedStorage(user.usedStorage + taskSnapshot.getTotalByteCount());
                        usersRef.setValue(user);
                        // Detaching right after the write keeps this addition from being applied a
                        // second time.
                        usersRef.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The filepath is the object path minus the name, e.g. /users/<uid>/images/ for
                // /users/<uid>/images/a.jpg.
                StorageFile sFile = new StorageFile(filename, ref.getPath().replace(filename, ""), "downloadurl");
                firebaseDatabase.getReference("files").child(uid).push().setValue(sFile);

                // Only the picker overload passes true, so only picker uploads post this success
                // notification.
                if(showWarning) {
                    sendNotification(getResources().getString(R.string.upload_cloud), "'" + filename + "' " + getResources().getString(R.string.successfully_uploaded));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(showWarning) {
                    Toast.makeText(CloudActivity.this, "'" + filename + "' " + getResources().getString(R.string.failed_upload), Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                Log.d("cloud", "onProgress: " + ((int) progress) + "%");
            }
        });
    }

    /**
     * Posts a notification that opens VaultActivity when tapped and clears itself; every call uses
     * id 0, so a new notification replaces the previous one instead of stacking.
     */
    private void sendNotification(String contentTitle, String contentText) {
        Intent intent = new Intent(this, VaultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            Ringtone ringtone = RingtoneManager.getRingtone(this, alarmSound);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // notify with a fixed id replaces the visible notification, so only the latest upload
        // message stays on screen.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Writes the bitmap as a PNG to <cacheDir>/<filename>.png and returns that File; a file with
     * that name is overwritten, and any exception, such as a null bitmap, is swallowed, leaving
     * the file as far as the write got.
     */
    public File FileVideoThumb(Bitmap bitmap, String filename){
        File videoThumb = new File(getApplicationContext().getCacheDir(), filename + ".png");

        try{
            // createNewFile only returns false if the file already exists, and the stream below
            // overwrites it either way.
            videoThumb.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(videoThumb);

            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        }catch (Exception e){

        }
        return videoThumb;
    }

    /**
     * Returns false for every item, so no popup item is handled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow opens LoginActivity instead of going back.
                startActivity(new Intent(this, LoginActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Counts resolved URLs that are neither images nor thumbnails in the current listing;
     * checkFinish adds it to downloadURLs.size().
     */
    int videoCount = 0;
    /**
     * One-shot version of the listing filesListener runs on each change: it removes itself after
     * the first snapshot, clears and refills downloadURLs, and rebuilds the adapter as URLs
     * arrive.
     */
    public void refreshFiles() {
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("files").child(user.getUid());
        dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Same empty and non-empty handling as the long-lived listener.
                if(dataSnapshot.getChildrenCount() > 0) {
                    loading.setVisibility(View.VISIBLE);
                    no_files.setVisibility(View.GONE);
                } else {
                    gridView.setAdapter(null);
                    no_files.setVisibility(View.VISIBLE);
                }
                downloadURLs = new ArrayList<>();
                videoCount = 0;
                for (final DataSnapshot ds : dataSnapshot.getChildren()) {
                    final StorageFile sf = ds.getValue(StorageFile.class);
                    Log.d("cloud", "onDataChange: File: " + sf.getFilepath() + sf.getFilename());
                    final StorageReference sRef = FirebaseStorage.getInstance().getReference(sf.getFilepath() + sf.getFilename());
                    sRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if(uri.toString().contains("%2Fimages%2F") ||
                                    uri.toString().contains("%2Fvideo%2Fthumbnails%2F")) {
                                downloadURLs.add(uri);
                                mAdapter = new ImageAdapterFirebase(getApplicationContext(), downloadURLs, "image");
                                gridView.setAdapter(mAdapter);
                            } else {
                                videoCount++;
                            }
                            // Each success compares the running totals with the record count, as
                            // in the long-lived listener.
                            checkFinish(dataSnapshot.getChildrenCount());
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("cloud", "onFailure: " + e.getMessage() + " - " + sf.getFilepath() + sf.getFilename());
                            loading.setVisibility(View.GONE);
                            // An unresolvable record is removed, which also makes filesListener
                            // list the files again.
                            ds.getRef().setValue(null);
                        }
                    });
                }
                // Detached after one snapshot; lookups already started still finish in their
                // callbacks.
                dbRef.removeEventListener(this);
                // Runs as soon as the lookups are started, before any of them returns.
                loading.setVisibility(View.GONE);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Appends a timestamp to the prefix, e.g. IMG at 14:05:09 gives IMG_<yyyy-MM-dd>-02.05.09; hh
     * is the 12-hour clock with no AM or PM marker, so 2 a.m. and 2 p.m. give the same time part.
     */
    public String generateFileName(String prefix){
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
        return prefix + "_" + format.format(now);
    }

    @Override
    protected void onDestroy() {
        // Releases billing and detaches the two listeners saved in onCreate, only when a user
        // exists, the same condition under which they were attached.
        billingManager.release();
        if (user != null) {
            FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).removeEventListener(usersListener);
            FirebaseDatabase.getInstance().getReference("files").child(user.getUid()).removeEventListener(filesListener);
        }
        super.onDestroy();
    }

    /**
     * Set only by checkStorageSpace and read by the buy-extra button.
     */
    boolean has1GB = false;
    boolean has5GB = false;

    @Override
    public void onBackPressed() {
        // Back opens LoginActivity, then the default handling finishes this activity.
        startActivity(new Intent(this, LoginActivity.class));
        super.onBackPressed();
    }
}
