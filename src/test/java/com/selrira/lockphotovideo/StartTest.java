/*
 * Checks a fresh install's start: exactly one launcher entry, the MainLauncher alias whose target
 * is PasscodeActivity. Launching through that alias must show the choose-lock dialog, with PIN on
 * the negative button and pattern on the positive one. The billing singleton is cleared first so
 * it holds this test's activity.
 */
package com.selrira.lockphotovideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBillingManager();
    }

    @Test
    public void launcherOpensLockScreenWithChooseLockDialogOnFreshInstall() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals("com.selrira.lockphotovideo.MainLauncher", launchers.get(0).activityInfo.name);
        assertEquals(PasscodeActivity.class.getName(), launchers.get(0).activityInfo.targetActivity);

        // The intent names the alias while the class built is its target, as when the launcher
        // starts it.
        Robolectric.buildActivity(PasscodeActivity.class, main.setClassName(context, launchers.get(0).activityInfo.name)).setup();

        // With nothing saved in this fresh application, the newest alert dialog is the choose-lock
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.choose_lock_title), shadowOf(dialog).getTitle().toString());
        Button pin = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button pattern = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.choose_lock_pin), pin.getText().toString());
        assertEquals(context.getString(R.string.choose_lock_pattern), pattern.getText().toString());
    }
}
