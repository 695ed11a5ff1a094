/*
 * Shows one image from cloud storage, passed as a Uri in the "url" extra, and lets the user
 * download it to a local folder or delete it. onCreate loads the image with Glide and wires the
 * two buttons only when the extra is present, so onClick only runs once uri is set. onClick
 * derives the file's path under the signed-in user's storage folder from the URL, then either
 * downloads the file or, after a confirmation dialog, calls deleteFile. Deletion chains
 * asynchronous steps: find the matching database record, read the object's size, delete the
 * object, then lower the user's used storage and drop the record.
 */
package com.selrira.lockphotovideo;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.selrira.lockphotovideo.auth.User;
import com.selrira.lockphotovideo.utils.Preferences;
import com.selrira.lockphotovideo.utils.StorageFile;

import java.io.File;

public class CloudViewImage extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CloudView";
    Uri uri;
    FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_view_image);

        Intent i = getIntent();
        user = FirebaseAuth.getInstance().getCurrentUser();

        if (i.hasExtra("url")) {
            findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);

            uri = (Uri) i.getExtras().get("url");

            ImageView imgView = (ImageView) findViewById(R.id.cloud_image_view);
            // The progress spinner shown above is hidden only once the image is ready. Returning
            // false from both callbacks leaves Glide's normal handling of the result or error in
            // place, so on failure the spinner stays visible.
            Glide.with(this).load(uri)
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            findViewById(R.id.loading_progress).setVisibility(View.GONE);
                            return false;
                        }

                    }).crossFade().into(imgView);

            findViewById(R.id.cloud_image_download).setOnClickListener(this);
            findViewById(R.id.cloud_image_delete).setOnClickListener(this);
            Log.d(TAG, "onCreate: " + uri.toString().replace("%2F", "/"));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Decodes the storage path in the URL: "%2F" separators back into "/", "%20" into " ", and so on.
        String filepath = Uri.decode(uri.toString());

        // Keeps the part of the decoded URL after the user id, up to the query. For
        // "…/users/<uid>/photos/a.jpg?alt=media…" this gives "/photos/a.jpg"; replacing "?alt"
        // with "#" and splitting on "#" cuts the query off.
        final String strRef = filepath.split(user.getUid())[1].replace("?alt", "#").split("#")[0];
        StorageReference storageRef;
        storageRef = FirebaseStorage.getInstance().getReference("users").child(user.getUid()).child(strRef);

        // Takes the last path segment, for example "a.jpg".
        final String filename = strRef.split("/")[strRef.split("/").length - 1];

        switch (id) {
            case R.id.cloud_image_download:
                // The target folder comes from Preferences for this file name, and the local file
                // keeps its cloud name.
                String origin = Preferences.getImgOriginPath(this, filename, true);
                final File local = new File(origin, filename);
                Log.d(TAG, "onClick: ref: " + local.toString());
                Toast.makeText(this, "İndirme başlatıldı!", Toast.LENGTH_SHORT).show();
                // The download runs asynchronously: the toast above appears at once, and a second
                // toast later reports success or failure.
                storageRef.getFile(local).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Log.d("cloud", "onSuccess: File Downloaded: " + local.toString());
                        Toast.makeText(CloudViewImage.this, "Dosya varsayılan klasöre indirildi!", Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(CloudViewImage.this, "İndirme başarısız.", Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            case R.id.cloud_image_delete:
                // Nothing is deleted until the yes button is pressed; the no button only closes
                // the dialog.
                final Dialog deleteDialog = new Dialog(this);
                deleteDialog.setContentView(R.layout.custom_delete_popup);

                Button delete_btn_yes = (Button) deleteDialog.findViewById(R.id.delete_popup_btn_yes);
                TextView popup_text = (TextView) deleteDialog.findViewById(R.id.delete_popup_desc);
                popup_text.setTextColor(getResources().getColor(R.color.white));
                popup_text.setBackgroundColor(getResources().getColor(R.color.new_background_hover));

                delete_btn_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.dismiss();
                        // Passes the folder and the name separately, for example
                        // "/users/<uid>/photos/" and "a.jpg", which is the form deleteFile
                        // compares against the stored records.
                        deleteFile(filename, "/users/" + user.getUid() + strRef.replace(filename, ""));
                    }
                });

                Button delete_btn_no = (Button) deleteDialog.findViewById(R.id.delete_popup_btn_no);
                delete_btn_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("delete", "onClick: iptal");
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.show();
                break;
        }
    }

    /**
     * Looks up the record under files/<uid> whose filepath and filename both equal the arguments,
     * which must match how the record was stored, including leading and trailing slashes. For each
     * match the object's metadata is read first, because its size is still needed after the object
     * is gone, to lower the user's used-storage figure.
     */
    public void deleteFile(final String filename, final String filepath) {
        final DatabaseReference filesRef = FirebaseDatabase.getInstance().getReference("files").child(user.getUid());

        filesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (final DataSnapshot data : snapshot.getChildren()) {
                    StorageFile file = data.getValue(StorageFile.class);
                    if (file.getFilepath().equals(filepath) && file.getFilename().equals(filename)) {
                        Log.d("cloud", "onSuccess: File Delete Found: " + file.getFilepath() + file.getFilename());

                        // Rebuilds the absolute storage path from the two parts, for example
                        // "/users/<uid>/photos/a.jpg".
                        final StorageReference sRef = FirebaseStorage.getInstance().getReference(filepath + filename);

                        sRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                            @Override
                            public void onSuccess(final StorageMetadata metadata) {
                                final DatabaseReference uRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
                                Log.d("cloud", "onSuccess: File Delete: " + sRef.toString());
                                sRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        uRef.addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                User usr = snapshot.getValue(User.class);
                                                // Subtracts the deleted object's size in bytes and
                                                // writes the whole user record back. It then sets
                                                // the file record to null, which removes it from the
                                                // database.
                                                usr.updateUsedStorage(usr.usedStorage - metadata.getSizeBytes());
                                                uRef.setValue(usr);
                                                data.getRef().setValue(null);
                                                Toast.makeText(CloudViewImage.this, "Dosya buluttan silindi!", Toast.LENGTH_SHORT).show();
                                                // Closes the viewer, since the image it shows no
                                                // longer exists.
                                                finish();
                                                // Removes this listener after its first delivery, so
                                                // the used-storage figure is lowered only once per
                                                // deletion.
                                                uRef.removeEventListener(this);
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Toast.makeText(CloudViewImage.this, "Silme başarısız.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                }
                // Stops listening after the first snapshot, so later changes to the file list do
                // not rerun the search.
                filesRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
