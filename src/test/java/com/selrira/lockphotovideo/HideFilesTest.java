/*
 * Drives the main screen under Robolectric against real temporary files, with a pager whose first
 * page browses external storage and whose second lists the locked store under the app's files
 * directory. Each test creates DCIM holding a.jpg and b.jpg, builds MainActivity lazily through
 * page, then taps rows, long-presses to select and clicks menu items. The main looper is idled
 * after every step so the lists rebind. Results are checked on disk, in the row names, in the last
 * started view intent and in broadcasts. The share test instead goes through the PIN screen and a
 * fake media provider into VaultActivity.
 */
package com.selrira.lockphotovideo;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selrira.lockphotovideo.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HideFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dcim, a, b, store;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the billing singleton holds this test's activity
        // and not one from an earlier test.
        TestSupport.resetBillingManager();
        // FileProvider caches its roots statically; each test has new temp dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Background task bodies run inline on the calling thread, so hiding and unhiding finish
        // during the menu click; whatever they post back still needs the looper idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        a = write(new File(dcim, "a.jpg"));
        b = write(new File(dcim, "b.jpg"));
        // The hidden copy of DCIM sits under the files directory at the root_directory string
        // followed by DCIM's absolute path, and the tests expect hidden files to keep their path
        // below DCIM there.
        store = new File(app.getFilesDir(), app.getString(R.string.root_directory) + dcim);
    }

    private static File write(File f) throws Exception {
        // Each file holds its own name as bytes, so reading a moved file back shows which one
        // arrived.
        Files.write(f.toPath(), f.getName().getBytes());
        return f;
    }

    /**
     * MainActivity is built once per test, on the first call; later calls only switch the pager.
     * The fragment manager's list index is taken as the page index, and the idle lets the page
     * bind its rows before the list is returned.
     */
    private RecyclerView page(int i) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        }
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i);
        idle();
        return main.getSupportFragmentManager().getFragments().get(i).getView().findViewById(R.id.recyclerView);
    }

    private void idle() {
        shadowOf(getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    private void tap(RecyclerView list, String name, boolean longPress) {
        // The row is found by its position among the bound children. A name not on screen gives
        // index -1, getChildAt returns null, and the tap throws.
        View v = list.getChildAt(names(list, false).indexOf(name));
        if (longPress) v.performLongClick(); else v.performClick();
        idle();
    }

    private void back() {
        main.onBackPressed();
        idle();
    }

    private void menu(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Rows in the order listFiles gives, or sorted ("Back" first) to compare. */
    private List<String> names(RecyclerView list, boolean sorted) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        // Uppercase letters sort before lowercase ones, so "Back" and folder names like "DCIM"
        // lead. For example, ["b.jpg", "Back", "a.jpg"] becomes ["Back", "a.jpg", "b.jpg"].
        if (sorted) Collections.sort(names);
        return names;
    }

    private void assertRows(RecyclerView list, String... names) {
        // With no names given, this asserts that the list is empty.
        assertEquals(Arrays.asList(names), names(list, true));
    }

    private void assertViewed(String path) {
        // Takes the next started activity off the queue, so each view intent can be checked once
        // only.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // Only the end of the path is compared, so the provider prefix in front of it does not
        // matter; on failure the real path is printed.
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith(path));
    }

    @Test
    public void browserOpensFoldersAndFilesAndHidesTheSelection() throws Exception {
        new File(dcim, "old").mkdir();
        write(new File(dcim, "old/c.jpg"));
        RecyclerView list = page(0);
        assertRows(list, "DCIM");
        tap(list, "DCIM", false);
        assertRows(list, "Back", "a.jpg", "b.jpg", "old");
        tap(list, "a.jpg", false);
        assertViewed("DCIM/a.jpg");

        // The long press on old starts a selection. While it lasts, plain taps toggle rows instead
        // of opening them.
        tap(list, "old", true);
        tap(list, "a.jpg", false);
        tap(list, "b.jpg", false);
        tap(list, "a.jpg", false); // a folder, then the file b.jpg
        menu(R.id.menu_hide);
        // The hide ran through a progress dialog, which is dismissed again once the inline task
        // has finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.exists());
        assertFalse(b.exists());
        // Hidden items keep their place below DCIM: b.jpg at the top of the store and the folder
        // old with c.jpg inside it.
        assertEquals("b.jpg", new String(Files.readAllBytes(new File(store, "b.jpg").toPath())));
        assertEquals("c.jpg", new String(Files.readAllBytes(new File(store, "old/c.jpg").toPath())));
        assertRows(list, "Back", "a.jpg");
    }

    @Test
    public void hiddenFolderShowsInLockedFolderAndUnhidesToWhereItWas() throws Exception {
        RecyclerView files = page(0);
        // A long press at the storage root selects the DCIM folder itself, so the whole folder is
        // hidden and the root page empties.
        tap(files, "DCIM", true);
        menu(R.id.menu_hide);
        assertFalse(dcim.exists());
        assertRows(files);

        // The locked page lists the store. Opening a hidden image there sends the same kind of
        // view intent as the browser does.
        RecyclerView locked = page(1);
        assertRows(locked, "DCIM");
        tap(locked, "DCIM", false);
        assertRows(locked, "Back", "a.jpg", "b.jpg");
        tap(locked, "b.jpg", false);
        assertViewed("DCIM/b.jpg");

        // Unhiding only b.jpg moves it back to its original path with its bytes intact, while
        // a.jpg stays in the store.
        tap(locked, "b.jpg", true);
        menu(R.id.menu_unhide);
        assertEquals("b.jpg", new String(Files.readAllBytes(b.toPath())));
        assertFalse(new File(store, "b.jpg").exists());
        assertFalse(a.exists());
        // The first broadcast asks the media scanner to index the restored file by its file Uri.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(b), scan.getData());
        assertRows(locked, "Back", "a.jpg");
    }

    @Test
    public void backRowAndBackGoUpAndOnlyTheVisiblePageTakesBack() throws Exception {
        // With only an empty DCIM folder in the store, opening it on the locked page shows just
        // the Back row.
        store.mkdirs();
        RecyclerView files = page(0);
        tap(files, "DCIM", false);
        // The back row neither starts a selection nor joins one; outside one it goes up.
        tap(files, "Back", true);
        tap(files, "a.jpg", true);
        tap(files, "Back", false);
        assertRows(files, "Back", "a.jpg", "b.jpg");
        // Unselecting the only selected row ends the selection, so the next tap on Back goes up.
        tap(files, "a.jpg", false);
        tap(files, "Back", false);
        assertRows(files, "DCIM");
        tap(files, "DCIM", false);

        // Back goes to the visible page only: the browser stays in DCIM.
        RecyclerView locked = page(1);
        tap(locked, "DCIM", false);
        assertRows(locked, "Back");
        // The first back goes up a level on the locked page; the second, at its root, finishes the
        // activity.
        back();
        assertRows(locked, "DCIM");
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
        assertRows(page(0), "Back", "a.jpg", "b.jpg");
    }

    @Test
    public void sharedFilesMoveIntoTheStoreAfterUnlockThenTheVaultOpens() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        // A saved passcode and answer make the lock screen ask for 1234 instead of offering the
        // choose-lock dialog.
        Preferences.savepasscode(app, "1234");
        Preferences.savesecurityanswer(app, "x");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://media/DCIM/a.jpg"), Uri.parse("content://none/1")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uris);
        Activity lock = Robolectric.buildActivity(PasscodeActivity.class, share.setClass(app, PasscodeActivity.class)).setup().get();
        for (int id : new int[]{R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_4}) {
            lock.findViewById(id).performClick();
        }
        idle();
        // The intent the lock started is built here, and the shared files are moved during that
        // setup, which is why the file checks come after it.
        assertOpensMain(shadowOf(lock).getNextStartedActivity());
        assertFalse(a.exists());
        assertEquals("a.jpg", new String(Files.readAllBytes(new File(store, "a.jpg").toPath())));
        // The Uri that cannot be resolved only produces a toast; the other file is still moved.
        assertEquals(app.getString(R.string.shared_file_not_found), ShadowToast.getTextOfLatestToast());
        // A VaultActivity started with no shared items also forwards straight to MainActivity.
        assertOpensMain(new Intent(app, VaultActivity.class));
    }

    private void assertOpensMain(Intent vault) {
        // The activity is built as VaultActivity whatever component the intent names, and it must
        // start MainActivity and finish itself.
        Activity activity = Robolectric.buildActivity(VaultActivity.class, vault).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** MediaStore's DATA column: the file under external storage named by the Uri's path. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{Environment.getExternalStorageDirectory() + uri.getPath()});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }
}
