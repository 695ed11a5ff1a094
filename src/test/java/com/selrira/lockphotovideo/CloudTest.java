/*
 * Robolectric tests that drive the sign-in screen, the cloud screen, the image picker, the image
 * viewer, the extra-storage dialog and the share-to-cloud flow through their views, then check
 * toasts, started activities and records in Firebase. The helpers build activities, run the main
 * looper until it is idle so that posted work and listener callbacks finish, read database paths
 * into a snapshot, and write real media files under external storage. Most helpers need a
 * signed-in user: cloud() registers one first, and uid(), files() and used() then read that user's
 * records.
 */
package com.selrira.lockphotovideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.selrira.lockphotovideo.auth.LoginActivity;
import com.selrira.lockphotovideo.auth.LoginAfterPurchase;
import com.selrira.lockphotovideo.auth.User;
import com.selrira.lockphotovideo.iap.BillingManager;
import com.selrira.lockphotovideo.picker.activity.ImagePickerActivity;
import com.selrira.lockphotovideo.picker.model.Image;
import com.selrira.lockphotovideo.utils.MediaHandler;
import com.selrira.lockphotovideo.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // Clears billing state left by an earlier test, including a Billing double that one test
        // puts into BillingManager's static instance by reflection.
        TestSupport.resetBillingManager();
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so a click's posted work and any database or
        // storage callbacks end before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String next(Activity a) {
        // Takes the next started activity off the shadow's queue, so each started activity can be
        // seen once; null means nothing was started, which tests use to assert that no screen
        // opened.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private LoginActivity login(Class<? extends LoginActivity> c, String password, int button) {
        // Works for LoginActivity and its LoginAfterPurchase subclass, always with the same email,
        // so a later sign-in reaches the account the register call made.
        LoginActivity a = Robolectric.buildActivity(c).setup().get();
        ((TextView) a.findViewById(R.id.login_email)).setText("a@b.c");
        ((TextView) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(button).performClick();
        idle();
        return a;
    }

    private static String uid() {
        // Throws a NullPointerException when no user is signed in, so every caller must sign in or
        // register first.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand its snapshot back to this method.
        final DataSnapshot[] s = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot d) {
                s[0] = d;
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        // The snapshot is taken once the looper is idle; if no callback has run by then, the
        // result is null and callers that dereference it fail.
        idle();
        return s[0];
    }

    private static long files() {
        // Counts the entries under files/<uid>; one uploaded video yields two entries, the video
        // and its thumbnail.
        return read("files/" + uid()).getChildrenCount();
    }

    private File saved(int dir, String name) {
        // The folder comes from a string resource, so the path follows the app's own output folder
        // for images or videos.
        return new File(Environment.getExternalStorageDirectory(), app.getString(dir) + "/" + name);
    }

    private static long used() {
        // Used bytes from the user's record; each non-PNG file from media() is 10 bytes, so two
        // uploads give 20.
        return read("users/" + uid()).getValue(User.class).usedStorage;
    }

    /** Registers through the sign-in screen, sets the quota, and opens the cloud. */
    private CloudActivity cloud(long total, Intent intent) {
        // Registering signs the user in, which uid() needs on the next line.
        login(LoginActivity.class, "secret", R.id.login_register);
        // Overwrites the user record with zero used bytes and the given total, so quota checks
        // start from a known value, e.g. a total of 40 shows as "0 B / 40 B".
        FirebaseDatabase.getInstance().getReference("users/" + uid()).setValue(new User(0, total));
        // The intent is null for a plain launch, or is the one the lock screen forwards after a
        // share.
        CloudActivity c = Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
        idle();
        return c;
    }

    private static File media(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        // PNGs get a real 4x4 RGB image so the viewer can decode them; any other name gets 10 zero
        // bytes, the size the quota tests count on.
        if (name.endsWith(".png")) {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
        } else {
            Files.write(f.toPath(), new byte[10]);
        }
        return f;
    }

    /** Hands picked files to the cloud as the picker's result does. */
    private static void upload(CloudActivity c, int request, String name) throws Exception {
        // Skips the picker: the list goes in under the "selectedImages" extra, which done() also
        // reads from the picker's result.
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(name, media(name).getPath()));
        c.onActivityResult(request, RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages", picked));
        idle();
    }

    /**
     * Only adds a MediaStore row under DCIM/ so the picker lists it; no file is written, and
     * done() creates the file after the pick.
     */
    private void row(Uri table, String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
        app.getContentResolver().insert(table, v);
    }

    /** Taps the fab and one of its buttons, and starts the picker that asks for. */
    private static ImagePickerActivity picker(CloudActivity c, int button) {
        // The fab opens a dialog; the positive button leads to the photo picker (its title is
        // photo_text) and the negative one to the video picker.
        c.findViewById(R.id.fab).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        // Builds the picker from the intent the cloud started for a result, so receiveResult can
        // later match that request.
        return Robolectric.buildActivity(ImagePickerActivity.class, shadowOf(c).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps Done, puts the picked file on disk and hands the result back to the cloud. */
    private static String done(CloudActivity c, ImagePickerActivity p) throws Exception {
        p.findViewById(R.id.picker_done).performClick();
        Intent result = shadowOf(p).getResultIntent();
        // Only the first picked image is put on disk, so only its upload can succeed.
        Image picked = (Image) result.getParcelableArrayListExtra("selectedImages").get(0);
        String name = media(new File(picked.getPath()).getName()).getName();
        // Hands the picker's code and data back under the cloud's original request, as the system
        // would.
        shadowOf(c).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), result);
        idle();
        return name;
    }

    private static ListView list(Activity p) {
        return (ListView) p.findViewById(R.id.picker_list);
    }

    private static GridView grid(CloudActivity c) {
        return (GridView) c.findViewById(R.id.gridview);
    }

    private static void yes() {
        // Confirms the latest delete dialog, then idles so the delete and its record updates
        // finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_popup_btn_yes).performClick();
        idle();
    }

    @Test
    public void signInRegisterAndSignOut() throws Exception {
        // An empty password gives the fill-fields toast and signs no one in.
        LoginActivity a = login(LoginActivity.class, "", R.id.login_sign_in);
        assertEquals(app.getString(R.string.login_fill_fields), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Registering writes a user record with zero used bytes and a positive quota, then opens
        // the cloud.
        a = login(LoginActivity.class, "secret", R.id.login_register);
        User u = read("users/" + uid()).getValue(User.class);
        assertEquals(0, u.usedStorage);
        assertTrue(u.totalStorage > 0);
        assertEquals(CloudActivity.class.getName(), next(a));

        // Reopened while signed in, the screen shows the account panel with the email instead of
        // the form.
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_account).getVisibility());
        assertEquals("a@b.c", ((TextView) a.findViewById(R.id.login_account_email)).getText().toString());
        a.findViewById(R.id.login_open_cloud).performClick();
        assertEquals(CloudActivity.class.getName(), next(a));
        a.findViewById(R.id.login_sign_out).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());

        // After signing out, a wrong password keeps the user signed out and opens nothing.
        a = login(LoginActivity.class, "wrong", R.id.login_sign_in);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(next(a));

        // Signing in from the after-purchase screen also sets isProActivated in the "prefs" file.
        a = login(LoginAfterPurchase.class, "secret", R.id.login_sign_in);
        assertEquals(CloudActivity.class.getName(), next(a));
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("isProActivated", false));
    }

    @Test
    public void cloudSendsToSignInOnHomeBackAndWhenSignedOut() throws Exception {
        // Without pro, the cloud toasts and sends the user to the lock screen.
        CloudActivity c = Robolectric.buildActivity(CloudActivity.class).setup().get();
        assertEquals(app.getString(R.string.this_is_pro_feature), toast());
        assertEquals(PasscodeActivity.class.getName(), next(c));

        // Reset first so the billing state reads the new "iapprefs" pro flag; being pro but signed
        // out then leads to sign-in.
        TestSupport.resetBillingManager();
        app.getSharedPreferences("iapprefs", 0).edit().putBoolean("pro", true).commit();
        c = Robolectric.buildActivity(CloudActivity.class).setup().get();
        assertEquals(app.getString(R.string.need_login_for_feature), toast());
        assertEquals(LoginActivity.class.getName(), next(c));

        c = cloud(100, null);
        // The toolbar home item and the back key both lead to the sign-in screen.
        shadowOf(c).clickMenuItem(android.R.id.home);
        assertEquals(LoginActivity.class.getName(), next(c));
        c.onBackPressed();
        assertEquals(LoginActivity.class.getName(), next(c));
    }

    @Test
    public void browseShowsUsageAndGridAndRefreshDropsMissingFiles() throws Exception {
        // A quota of 40 bytes makes the percentages easy to check.
        CloudActivity c = cloud(40, null);
        assertEquals(View.VISIBLE, c.findViewById(R.id.lout_no_files).getVisibility());
        assertEquals("0 B / 40 B", ((TextView) c.findViewById(R.id.storage_usage)).getText().toString());
        // A destroyed instance must not react to the upload below: its grid gets no adapter and
        // its usage label stays at zero.
        CloudActivity closed = Robolectric.buildActivity(CloudActivity.class).setup().destroy().get();

        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "a.jpg");
        assertNull(grid(closed).getAdapter());
        assertEquals("0 B / 40 B", ((TextView) closed.findViewById(R.id.storage_usage)).getText().toString());
        assertEquals(View.GONE, c.findViewById(R.id.lout_no_files).getVisibility());
        assertEquals(1, grid(c).getAdapter().getCount());
        // One 10-byte upload against 40 bytes: 10 * 100 / 40 = 25, shown as "%25" and as the
        // progress bar's secondary progress.
        assertEquals("10 B / 40 B", ((TextView) c.findViewById(R.id.storage_usage)).getText().toString());
        assertEquals("%25", ((TextView) c.findViewById(R.id.storage_percent)).getText().toString());
        assertEquals(25, ((ProgressBar) c.findViewById(R.id.storage_progress)).getSecondaryProgress());

        // Removes the stored object behind the database record; refresh then drops the record
        // whose file is gone.
        FirebaseStorage.getInstance().getReference("users/" + uid() + "/images/a.jpg").delete();
        c.findViewById(R.id.cloud_refresh).performClick();
        idle();
        assertEquals(0, files());
        assertEquals(View.VISIBLE, c.findViewById(R.id.lout_no_files).getVisibility());
    }

    @Test
    public void uploadPicksPhotosThenChecksNameAndQuota() throws Exception {
        // A 25-byte quota fits two 10-byte files but not a third.
        CloudActivity c = cloud(25, null);
        for (int i = 0; i < 6; i++) {
            row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + ".jpg");
        }
        ImagePickerActivity p = picker(c, AlertDialog.BUTTON_POSITIVE);
        Toolbar bar = (Toolbar) p.findViewById(R.id.tool_bar);
        assertEquals(app.getString(R.string.photo_text), bar.getTitle().toString());
        assertEquals("DCIM", list(p).getAdapter().getItem(0));
        // The first tap opens the DCIM folder, and the title switches to the tap-to-select prompt.
        list(p).performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.tap_to_select), bar.getTitle().toString());
        // Ten taps over six photos; a sixth distinct pick goes past the five-item limit and raises
        // the picker_limit toast.
        for (int i : new int[]{0, 1, 2, 3, 4, 5, 1, 2, 3, 4}) {
            list(p).performItemClick(null, i, 0);
        }
        assertEquals(app.getString(R.string.picker_limit, 5), toast());
        String name = done(c, p);

        assertEquals(1, files());
        assertEquals(10, used());
        assertEquals("'" + name + "' " + app.getString(R.string.successfully_uploaded), shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).extras.getString(Notification.EXTRA_TEXT));

        p = picker(c, AlertDialog.BUTTON_POSITIVE);
        list(p).performItemClick(null, 0, 0);
        assertEquals(1, list(p).getCheckedItemCount());
        // The same name again is refused with the already-exists toast.
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, name);
        assertEquals(name + app.getString(R.string.already_exist), toast());
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "b.jpg");
        // b.jpg brings usage to 20; c.jpg would make 30 of 25, so it is refused and usage stays
        // 20.
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "c.jpg");
        assertEquals(app.getString(R.string.not_enough_space), toast());
        assertEquals(20, used());
    }

    @Test
    public void videoUploadPutsThumbnailBesideAndPopupDownloadsAndDeletes() throws Exception {
        CloudActivity c = cloud(100, null);
        row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4");
        // The negative dialog button opens the video picker; the two taps below enter the folder,
        // then pick v.mp4.
        ImagePickerActivity p = picker(c, AlertDialog.BUTTON_NEGATIVE);
        list(p).performItemClick(null, 0, 0);
        list(p).performItemClick(null, 0, 0);
        String name = done(c, p);
        assertEquals(2, files());
        // The video and its thumbnail make two records but one grid cell.
        assertEquals(1, grid(c).getAdapter().getCount());

        grid(c).performItemClick(grid(c).getChildAt(0), 0, 0);
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener comes from the popup's shadow and is called with the item, as a tap on that
        // item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_download));
        idle();
        assertTrue(saved(R.string.Video_Output_Path, name).isFile());
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "a.jpg");
        // An upload while the popup is held still adds a cell and hides the loading bar.
        assertEquals(2, grid(c).getAdapter().getCount());
        assertEquals(View.GONE, c.findViewById(R.id.loading_progress).getVisibility());

        // The held popup still acts on the video: deleting it leaves only a.jpg, 10 bytes and one
        // cell.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        yes();
        assertEquals(1, files());
        assertEquals(10, used());
        assertEquals(1, grid(c).getAdapter().getCount());
        assertEquals(View.GONE, c.findViewById(R.id.loading_progress).getVisibility());
    }

    @Test
    public void selectionDownloadsAndDeletes() throws Exception {
        CloudActivity c = cloud(100, null);
        // A name with a space checks that such names survive upload and download.
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "a b.jpg");
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "b.jpg");
        // A long-press selects position 1, b.jpg here; only the selected cell gets the selected
        // background, the other has color 0.
        grid(c).getOnItemLongClickListener().onItemLongClick(grid(c), null, 1, 1);
        idle();
        assertEquals(ContextCompat.getColor(app, R.color.selected_background), ((ColorDrawable) grid(c).getChildAt(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) grid(c).getChildAt(0).getBackground()).getColor());
        c.findViewById(R.id.menu_download).performClick();
        idle();
        assertTrue(saved(R.string.Image_Output_Path, "b.jpg").isFile());
        // The toolbar download saves only the selection, so the unselected file is not written.
        assertFalse(saved(R.string.Image_Output_Path, "a b.jpg").exists());

        // After another long-press, the delete leaves one file of 10 bytes and one cell.
        grid(c).getOnItemLongClickListener().onItemLongClick(grid(c), null, 0, 0);
        c.findViewById(R.id.menu_delete).performClick();
        yes();
        assertEquals(1, files());
        assertEquals(10, used());
        assertEquals(1, grid(c).getAdapter().getCount());
    }

    @Test
    public void viewerShowsDownloadsAndDeletesTheImage() throws Exception {
        CloudActivity c = cloud(100, null);
        // A PNG is used because the viewer has to decode a real image.
        upload(c, CloudActivity.REQUEST_CODE_PICKER_PHOTO, "a b.png");
        grid(c).performItemClick(null, 0, 0);
        Intent view = shadowOf(c).getNextStartedActivity();
        CloudViewImage v = Robolectric.buildActivity(CloudViewImage.class, view).setup().get();
        ImageView image = (ImageView) v.findViewById(R.id.cloud_image_view);
        // The image loads off the main thread: poll up to 50 times 100 ms, about 5 seconds, idling
        // each time so a finished load reaches the view.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(image.getDrawable());
        v.findViewById(R.id.cloud_image_download).performClick();
        idle();
        assertTrue(saved(R.string.Image_Output_Path, "a b.png").isFile());
        v.findViewById(R.id.cloud_image_delete).performClick();
        yes();
        // Deleting from the viewer finishes it and leaves no files and zero used bytes.
        assertTrue(v.isFinishing());
        assertEquals(0, files());
        assertEquals(0, used());
    }

    /**
     * Billing double: owned products come from a comma-separated string, an empty list when null,
     * and a purchase is only written down as "size/month".
     */
    static class Billing extends BillingManager {
        String bought;
        String owned;

        Billing(Activity a) {
            super(a);
        }

        @Override
        public java.util.List<String> getOwnedSubs() {
            return owned == null ? new ArrayList<String>() : Arrays.asList(owned.split(","));
        }

        @Override
        public void buyExtraStorage(int size, int month) {
            bought = size + "/" + month;
        }
    }

    @Test
    public void extraStorageOffersWhatIsNotOwnedAndHandsTheChoiceToBilling() throws Exception {
        Billing b = new Billing(Robolectric.buildActivity(LoginActivity.class).get());
        b.owned = app.getString(R.string.product_1gb_3m);
        // Puts the double into BillingManager's static instance so the cloud screen uses it.
        Field f = BillingManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, b);
        CloudActivity c = cloud(100, null);
        c.findViewById(R.id.storage_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Spinner space = (Spinner) d.findViewById(R.id.extra_select_space);
        Spinner month = (Spinner) d.findViewById(R.id.extra_select_month);
        // With 1gb_3m owned, the space spinner offers a single size while the month spinner keeps
        // four lengths.
        assertEquals(1, space.getCount());
        assertEquals(4, month.getCount());
        month.setSelection(3);
        d.findViewById(R.id.extra_buy).performClick();
        // Picking the fourth month passes 5 and 12 to buyExtraStorage, and the dialog closes.
        assertEquals("5/12", b.bought);
        assertFalse(d.isShowing());

        b.owned += "," + app.getString(R.string.product_5gb_1m);
        Robolectric.buildActivity(CloudActivity.class).setup().get().findViewById(R.id.storage_add).performClick();
        // Once 5gb_1m is owned as well, a new cloud screen offers nothing and toasts that all are
        // owned.
        assertEquals(app.getString(R.string.buy_extra_has_all), toast());
    }

    private Intent share(String action, Uri... uris) {
        // One URI goes in as a single EXTRA_STREAM, several as a list, as ACTION_SEND and
        // ACTION_SEND_MULTIPLE expect.
        Intent i = new Intent(action).setType("image/jpeg");
        if (uris.length == 1) {
            i.putExtra(Intent.EXTRA_STREAM, uris[0]);
        } else {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        }
        // Returns whatever MediaHandler started for the share.
        return shadowOf(Robolectric.buildActivity(MediaHandler.class, i).setup().get()).getNextStartedActivity();
    }

    /** Opens the lock screen the share started, restores the purchase, types the PIN and gives where it goes. */
    private Intent unlock(Intent share) {
        Activity lock = Robolectric.buildActivity(PasscodeActivity.class, share).setup().get();
        // Pro is set only after the lock screen is built, so the pro check runs after the PIN is
        // entered.
        app.getSharedPreferences("iapprefs", 0).edit().putBoolean("pro", true).commit();
        // The keys 1, 2, 3 and 4 match the "1234" passcode the share test saves first.
        for (int id : new int[]{R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_4}) {
            lock.findViewById(id).performClick();
        }
        idle();
        return shadowOf(lock).getNextStartedActivity();
    }

    @Test
    public void shareGoesBehindTheLockAndUploadsOnlyForPro() throws Exception {
        Uri[] uris = new Uri[6];
        for (int i = 0; i < 6; i++) {
            // The URIs come from the app's FileProvider authority and point at real files.
            uris[i] = FileProvider.getUriForFile(app, "com.selrira.lockphotovideo.provider", media(i + ".jpg"));
        }
        // Without pro, a single share starts an activity that carries no "Shared" extra, and a pro
        // toast appears.
        assertFalse(share(Intent.ACTION_SEND, uris[0]).hasExtra("Shared"));
        assertEquals(app.getString(R.string.this_is_pro_feature), toast());
        share(Intent.ACTION_SEND_MULTIPLE, uris);
        // Six items at once are refused with share_cloud_limit_error.
        assertEquals(app.getString(R.string.share_cloud_limit_error), toast());

        Preferences.savepasscode(app, "1234");
        Preferences.savesecurityanswer(app, "x");
        app.getSharedPreferences("iapprefs", 0).edit().putBoolean("pro", true).commit();
        Intent one = share(Intent.ACTION_SEND, uris[0]);
        assertEquals(PasscodeActivity.class.getName(), one.getComponent().getClassName());
        // The single share, forwarded through the lock, is handed to a freshly registered cloud
        // screen.
        cloud(100, unlock(one));
        Intent many = share(Intent.ACTION_SEND_MULTIPLE, uris[1], uris[2]);
        Robolectric.buildActivity(CloudActivity.class, unlock(many)).setup();
        idle();
        // One share of one file plus one of two files gives three 10-byte files, 30 bytes in all.
        assertEquals(3, files());
        assertEquals(30, used());
        Set<String> labels = new HashSet<>();
        for (ResolveInfo target : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), 0)) {
            labels.add(target.loadLabel(app.getPackageManager()).toString());
        }
        // The app offers exactly two share targets for JPEGs: its own name and the safe-cloud
        // label.
        assertEquals(new HashSet<>(Arrays.asList(app.getString(R.string.app_name), app.getString(R.string.safe_cloud))), labels);
    }
}
