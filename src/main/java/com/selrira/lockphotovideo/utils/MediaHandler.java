package com.selrira.lockphotovideo.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.selrira.lockphotovideo.PasscodeActivity;
import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.iap.BillingManager;

import java.util.ArrayList;

/**
 * Entry point for share intents. It always hands over to PasscodeActivity and finishes, and passes
 * the shared media along only for tier 1 owners.
 */
public class MediaHandler extends AppCompatActivity {
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = BillingManager.getInstance(MediaHandler.this);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // We will handle media from share intent only if PRO
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);   //Will obtain content uri
            // Load Media
            if (uri != null) {
                Log.d("Cloud - Came From Share", "onCreate: Path: " + uri.getEncodedPath());
                // Launch PasscodeActivity and finish
                Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
                passcodeIntent.setData(uri);
                passcodeIntent.putExtra("Shared", true);
                passcodeIntent.putExtra("Type", type);
                // Check product and start activity and finish
                if(billingManager.checkUnlockTier1()) {
                    startActivity(passcodeIntent);
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.this_is_pro_feature), Toast.LENGTH_SHORT).show();
                    // Start Main Activity and finish
                    startActivity(new Intent(this, PasscodeActivity.class));
                    finish();
                }
            } else {
                // Nothing to share: start the lock screen and finish, as for other intents
                startActivity(new Intent(this, PasscodeActivity.class));
                finish();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Parcelable> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Load Media
            if (imageUris != null && imageUris.size() > 0  && imageUris.size() <= 5) {
                // Launch PasscodeActivity and finish
                Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
                if (type.startsWith("image/"))
                    passcodeIntent.putExtra("Type", "Image_Multiple"); // Indicate Multiple Images to be loaded
                else
                    passcodeIntent.putExtra("Type", "Video_Multiple"); // Indicate Multiple Videos to be loaded
                passcodeIntent.putExtra("Shared", true);
                // Extras are matched by string key, so renaming one here breaks any reader still
                // using the old name.
                passcodeIntent.putParcelableArrayListExtra("imageUris", imageUris);

                // Check product and start activity and finish
                if(billingManager.checkUnlockTier1()) {
                    startActivity(passcodeIntent);
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.this_is_pro_feature), Toast.LENGTH_SHORT).show();
                    // Start Main Activity and finish
                    startActivity(new Intent(this, PasscodeActivity.class));
                    finish();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.share_cloud_limit_error), Toast.LENGTH_SHORT).show();
                // Start Main Activity and finish
                startActivity(new Intent(this, PasscodeActivity.class));
                finish();
            }
        } else {
            // Start Main Activity and finish
            startActivity(new Intent(this, PasscodeActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the getInstance call in onCreate.
        billingManager.release();
        super.onDestroy();
    }
}
