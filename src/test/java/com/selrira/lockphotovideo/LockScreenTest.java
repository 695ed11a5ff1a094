/*
 * Exercises PasscodeActivity, the security question screens and the saved preferences under
 * Robolectric. Helpers build the lock either fresh or with a saved PIN or pattern, press the digit
 * buttons, drag touch events across the pattern grid and answer the choose-lock dialog. The main
 * looper is idled after each step so that delayed checks run. Outcomes are read from Preferences,
 * toasts, on-screen texts and the next activity the application was asked to start.
 */
package com.selrira.lockphotovideo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.github.ajalt.reprint.core.Reprint;
import com.selrira.lockphotovideo.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBillingManager();
    }

    private PasscodeActivity lock(boolean changePasscode) {
        Intent intent = new Intent(app, PasscodeActivity.class);
        // Change mode names the ChangePasscode alias and sets the extra; the class built is still
        // PasscodeActivity.
        if (changePasscode) intent.setClassName(app, app.getPackageName() + ".ChangePasscode").putExtra("ChangePasscode", true);
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    /** A saved lock: the PIN 4071 or the pattern 0124, with the security answer "Rex". */
    private PasscodeActivity locked(boolean pattern) {
        Preferences.setChooseLock(app, true);
        Preferences.setUsePattern(app, pattern);
        // A pattern is stored as the string of its dot ids in drawing order.
        if (pattern) Preferences.setPattern(app, "0124"); else Preferences.savepasscode(app, "4071");
        Preferences.savesecurityanswer(app, "Rex");
        return lock(false);
    }

    private static void keys(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            // Each button is looked up by its resource name btn_calc_<digit>; a character with no
            // such button leaves nothing to click and throws.
            a.findViewById(a.getResources().getIdentifier("btn_calc_" + c, "id", a.getPackageName())).performClick();
            // The 300 ms idle after each key lets the check that runs after a full entry fire
            // before the next digit.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    private static void draw(Activity a, int... dots) {
        PatternLockView v = a.findViewById(R.id.pattern_lock_view);
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Sends dots.length + 1 events: DOWN on the first dot, MOVE on each later one, then UP
        // repeated on the last. For 0,1,2,5 that gives DOWN 0, MOVE 1, 2, 5, UP 5. At least one
        // dot is needed, since with none the index is -1 and the array access throws.
        for (int i = 0; i <= dots.length; i++) {
            int d = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Dot d is aimed at the centre of column d % 3 and row d / 3; dot 5 lands at (2.5w,
            // 1.5h).
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, w * (d % 3 + .5f), h * (d / 3 + .5f), 0));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The block is lifted on a HandlerThread of its own, which then posts to the main thread. */
    private static void waitTenSeconds() {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The clock is moved 10 s first, then every looper is idled so the HandlerThread's message
        // runs, then the main looper is idled again for what that message posted.
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        ShadowLooper.idleMainLooper();
    }

    private String next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Consumes the queue entry and gives null when nothing was started.
        return i == null ? null : i.getComponent().getClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    @Test
    public void firstStartChoosesPinAndSetsItTwice() {
        PasscodeActivity a = lock(false);
        // The negative button is PIN and the positive button is pattern.
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Preferences.getChooseLock(app));
        assertFalse(Preferences.getUsePattern(app));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pin_layout).getVisibility());

        keys(a, "1234");
        keys(a, "5678");
        assertEquals(str(R.string.pins_doesnot_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.txt_pin_entry));
        assertNull(Preferences.getpasscode(app));
        ((EditText) a.findViewById(R.id.txt_pin_entry)).setText("1234");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("1234", Preferences.getpasscode(app));
        assertEquals(SecurityQuestionActivity.class.getName(), next());
    }

    @Test
    public void firstStartChoosesPatternAndDrawsItTwice() {
        PasscodeActivity a = lock(false);
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Preferences.getUsePattern(app));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pattern_layout).getVisibility());

        draw(a, 0, 1, 2, 5);
        draw(a, 6, 7, 8);
        assertEquals(str(R.string.patterns_doesnot_match), ShadowToast.getTextOfLatestToast());
        assertNull(Preferences.getPattern(app));
        draw(a, 0, 1, 2, 5);
        // Dots 0, 1, 2, 5 are saved as "0125" only after a matching second drawing.
        assertEquals("0125", Preferences.getPattern(app));
        assertEquals(SecurityQuestionActivity.class.getName(), next());
    }

    @Test
    public void securityQuestionSavesOnlyANonEmptyAnswer() {
        Activity a = Robolectric.buildActivity(SecurityQuestionActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.security_question)).setSelection(2);
        // With an empty answer, nothing is saved and nothing is started.
        a.findViewById(R.id.security_save).performClick();
        assertNull(Preferences.getsecurityanswer(app));
        assertNull(next());

        ((EditText) a.findViewById(R.id.security_answer)).setText("Rex");
        a.findViewById(R.id.security_save).performClick();
        // The stored number is the spinner position plus one: selection 2 is saved as 3.
        assertEquals(3, (int) Preferences.getsecurityquestionNumber(app));
        assertEquals("Rex", Preferences.getsecurityanswer(app));
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void wrongPinsBlockForTenSecondsThenTheRightOneOpensMain() {
        PasscodeActivity a = locked(false);
        keys(a, "1111");
        // After the first wrong PIN, the text shows the count 4.
        assertEquals(str(R.string.wrong_pass_error).trim() + " 4", text(a, R.id.txt_passcode_text));
        // Sixteen digits are four more wrong four-digit PINs, five in all, which blocks entry.
        keys(a, "1111111111111111");
        assertEquals(str(R.string.wrong_pass_toomany), text(a, R.id.txt_passcode_text));
        // While blocked, even the right PIN starts nothing.
        keys(a, "4071");
        assertNull(next());

        waitTenSeconds();
        keys(a, "4071");
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void patternUnlocksAndWrongOnesCount() {
        PasscodeActivity a = locked(true);
        draw(a, 0, 1, 2);
        // Here the count follows the untrimmed string directly; the fifth wrong pattern blocks, as
        // in the next test.
        assertEquals(str(R.string.wrong_pass_error) + 4, text(a, R.id.pattern_text));
        assertNull(next());
        draw(a, 0, 1, 2, 4);
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void fifthWrongPatternTakesASpyPhotoAndBlocks() throws Exception {
        // The spy photo needs the setting switched on, the camera permission, the camera feature
        // and a front-facing camera at index 0.
        Preferences.setCatchSpy(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        PasscodeActivity a = locked(true);
        for (int i = 0; i < 5; i++) draw(a, 8, 7, 6);

        assertEquals(str(R.string.wrong_pass_toomany), text(a, R.id.pattern_text));
        assertFalse(a.findViewById(R.id.pattern_lock_view).isEnabled());
        // Exactly one photo is written to the catchspy folder, and the private camera field is
        // read through reflection to check that the camera was released.
        File[] photos = new File(Preferences.getImgOriginPath(app, "catchspy", true)).listFiles();
        assertEquals(1, photos.length);
        Field camera = PasscodeActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertTrue(shadowOf((Camera) camera.get(a)).isReleased());
        waitTenSeconds();
        assertTrue(a.findViewById(R.id.pattern_lock_view).isEnabled());
    }

    @Test
    public void forgottenPasscodeIsResetWithTheSecurityAnswer() {
        // The lock screen is exported: another app's change request is only a plain unlock.
        locked(false);
        Activity outside = Robolectric.buildActivity(PasscodeActivity.class,
                new Intent(app, PasscodeActivity.class).putExtra("ChangePasscode", true)).setup().get();
        keys(outside, "98769876");
        assertEquals("4071", Preferences.getpasscode(app));

        locked(true).findViewById(R.id.pattern_forgot).performClick();
        assertEquals(ForgetPasscodeActivity.class.getName(), next());
        // Question number 2 is shown as array element 1.
        Preferences.savesecurityquestionNumber(app, 2);
        locked(false).findViewById(R.id.txtForgetPassword).performClick();
        Activity f = Robolectric.buildActivity(ForgetPasscodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getResources().getStringArray(R.array.security_questions)[1], text(f, R.id.security_question));

        EditText answer = f.findViewById(R.id.security_answer);
        answer.setText("Max");
        f.findViewById(R.id.security_save).performClick();
        assertEquals(str(R.string.security_answer_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        // "rEX" is accepted against the saved "Rex", so the answer is compared without regard to
        // case.
        answer.setText("rEX");
        f.findViewById(R.id.security_save).performClick();
        Intent change = shadowOf(app).getNextStartedActivity();
        assertTrue(change.getBooleanExtra("ChangePasscode", false));

        // Built from the intent the forget screen started, the lock is in change mode, and two
        // equal entries save the new PIN.
        Activity a = Robolectric.buildActivity(PasscodeActivity.class, change).setup().get();
        keys(a, "9876");
        keys(a, "9876");
        assertEquals("9876", Preferences.getpasscode(app));
    }

    @Test
    public void recognisedFingerOpensMainOrTheSharedItemButChangesNoPasscode() {
        // Fingerprint use is switched on through its preference key directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usefingerprint", true).apply();
        locked(false);
        Reprint.fingerprintRecognized(1);
        assertEquals(MainActivity.class.getName(), next());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // When opened with a shared image, a recognised finger starts VaultActivity with that Uri
        // as its data instead of MainActivity.
        Robolectric.buildActivity(PasscodeActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo)).setup();
        Reprint.fingerprintRecognized(1);
        Intent vault = shadowOf(app).getNextStartedActivity();
        assertEquals(VaultActivity.class.getName(), vault.getComponent().getClassName());
        assertEquals(photo, vault.getData());

        // In change mode, a recognised finger starts nothing.
        lock(true);
        Reprint.fingerprintRecognized(1);
        assertNull(next());
    }

    @Test
    public void backGoesHomeUnlessChangingThePasscode() {
        locked(false).onBackPressed();
        // On the unlock screen, back starts the home screen; in change mode it finishes the
        // activity.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        PasscodeActivity change = lock(true);
        change.onBackPressed();
        assertTrue(change.isFinishing());
    }
}
