/*
 * Robolectric tests for the app's disguised ways in: a calculator that opens the lock on a code, a
 * dialed secret number, a link, and the restore done when the package is updated. The fields share
 * the "prefs" file and the two launcher components, whose enabled state is read back through
 * PackageManager. dial() sends an ordered outgoing-call broadcast whose final receiver stores the
 * number left to dial in result, and broadcast() calls the manifest receivers directly for intents
 * that carry data.
 */
package com.selrira.lockphotovideo;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.selrira.lockphotovideo.utils.UrlHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisguiseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    /**
     * These two launcher entries are switched on and off to choose which icon the launcher shows.
     */
    private final ComponentName main = new ComponentName(app, "com.selrira.lockphotovideo.MainLauncher");
    private final ComponentName calc = new ComponentName(app, "com.selrira.lockphotovideo.CalculatorLauncher");
    /**
     * Written by dial()'s final receiver; null means a receiver along the chain cleared the
     * number, cancelling the call.
     */
    private String result;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBillingManager();
    }

    /** Presses the calculator's keys by their labels and returns the display. */
    private static String press(Activity a, String... labels) {
        for (String label : labels) {
            // Maps a label to an id, e.g. "Add" to buttonAdd, so tests read like key presses.
            int id = a.getResources().getIdentifier("button" + label, "id", a.getPackageName());
            a.findViewById(id).performClick();
        }
        return ((TextView) a.findViewById(R.id.textViewAns)).getText().toString();
    }

    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private int state(ComponentName c) {
        return app.getPackageManager().getComponentEnabledSetting(c);
    }

    /** Sends an outgoing call as the system does and returns the number left to dial. */
    private String dial(String number) {
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Runs the ordered chain and the final receiver before the result is read.
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Robolectric registers manifest receivers by action only, so an intent with data reaches none:
     * resolve the receivers from the manifest's filters and deliver, as the system does.
     */
    private void broadcast(Intent intent) throws Exception {
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    @Test
    public void calculatorComputesLeftToRightAndOpensTheLockOnItsCode() {
        Activity a = Robolectric.buildActivity(CalculatorActivity.class, new Intent(app, CalculatorActivity.class)).setup().get();
        // 12 + 3 * 2 gives 30, not 18: (12 + 3) * 2, evaluated left to right.
        assertEquals("30", press(a, "1", "2", "Add", "3", "Mul", "2", "Equals"));
        // Two operators in a row still give 2, as 5 - 3.
        assertEquals("2", press(a, "5", "Add", "Sub", "3", "Equals"));
        assertEquals("7", press(a, "7", "8", "Del"));
        // An operator with no operand shows "incorrect format", and nothing starts.
        assertEquals("incorrect format", press(a, "Add", "Equals"));
        assertNull(started());
        // The code 1234 followed by equals clears the display and opens the lock screen.
        assertEquals("", press(a, "1", "2", "3", "4", "Equals"));
        assertEquals(PasscodeActivity.class.getName(), started());
    }

    @Test
    public void secretCodeOpensTheLockAndCancelsTheCallOnlyInProSecretMode() {
        app.getPackageManager().setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        prefs.edit().putBoolean("isSecretCodeMode", true).apply();
        // Secret mode without pro lets the code through, so the call goes on.
        assertEquals("2468", dial("2468"));
        prefs.edit().putBoolean("isPro", true).apply();
        // With pro, any other number goes through, and nothing starts.
        assertEquals("5550100", dial("5550100"));
        assertNull(started());

        // The code itself is cancelled and opens the lock screen.
        assertNull(dial("2468"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), lock.getComponent().getClassName());
        Robolectric.buildActivity(PasscodeActivity.class, lock).setup();
        // Opening the lock screen enables the main launcher again and clears secret mode.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(main));
        assertFalse(prefs.getBoolean("isSecretCodeMode", true));
    }

    @Test
    public void updateOfThisPackageOnlyRestoresTheMainLauncher() throws Exception {
        PackageManager pm = app.getPackageManager();
        pm.setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(calc, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        prefs.edit().putBoolean("isCalculatorMode", true).putBoolean("isSecretCodeMode", true).apply();
        for (String pkg : new String[]{"com.example.other", app.getPackageName()}) {
            // Checked at the top of each pass, so the second pass shows that another package's
            // update changed nothing.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(main));
            broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)));
        }
        // Only this package's update enables the main launcher, disables the calculator one and
        // clears both mode flags.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(calc));
        assertFalse(prefs.getBoolean("isCalculatorMode", true) || prefs.getBoolean("isSecretCodeMode", true));
    }

    @Test
    public void linkOpensTheLockForProOnly() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lockphotovideo://open")).setClass(app, UrlHandler.class);
        // Without pro, the link handler finishes at once with a pro toast and opens nothing.
        assertTrue(Robolectric.buildActivity(UrlHandler.class, link).setup().get().isFinishing());
        assertEquals(app.getString(R.string.this_is_pro_feature), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        prefs.edit().putBoolean("isPro", true).apply();
        // With isPro, it still finishes but opens the lock screen first.
        assertTrue(Robolectric.buildActivity(UrlHandler.class, link).setup().get().isFinishing());
        assertEquals(PasscodeActivity.class.getName(), started());
    }
}
