/*
 * Robolectric tests of purchase state and the screens that depend on it. Each test starts an
 * activity and drains the main looper, then checks BillingManager or PurchaseController answers,
 * toasts, started activities and dialogs. State is set by writing the SharedPreferences files the
 * code reads: "iapprefs" for purchase flags, "buyreminder" for launch counts and "prefs" for pro
 * flags. setUp resets the billing manager through TestSupport before each test.
 */
package com.selrira.lockphotovideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;
import com.selrira.lockphotovideo.iap.BillingManager;
import com.selrira.lockphotovideo.utils.PurchaseController;
import com.selrira.lockphotovideo.utils.SafeCloudPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBillingManager();
    }

    private static <T extends Activity> T start(Class<T> c) {
        // setup() drives the activity through create, start and resume and makes it visible. The
        // idle that follows runs whatever those steps posted to the main looper.
        T a = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static void assertToast(int res) {
        // Compares only the latest toast, so after several toasts it sees just the last one.
        assertEquals(RuntimeEnvironment.getApplication().getString(res), ShadowToast.getTextOfLatestToast());
    }

    // The buy-pro reminder state as if `count` launches happened, the first `days` ago.
    private static void remind(long count, int days) {
        // commit writes synchronously, so the next activity start reads these values. For example,
        // remind(9, 21) stores 9 launches and a first launch 21 days back.
        prefs("buyreminder").edit().putLong("launch_count", count)
                .putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
    }

    /** Counts the interstitials shown; the ads stand-in shows nothing of its own. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static so the test can reset and read it across the shadow instances Robolectric
         * creates.
         */
        static int shown;

        @Implementation
        protected void show() {
            shown++;
        }
    }

    @Test
    public void lockScreenConnectsAndRestoresNoPurchaseUnpaid() {
        // The flags are stored before the activity starts. Even so, the assertions expect pro,
        // remove-ads and auto-renew to read false and storage renewal to read true.
        prefs("iapprefs").edit().putBoolean("pro", true).putBoolean("remove_ads", true).commit();
        BillingManager bm = BillingManager.getInstance(start(PasscodeActivity.class));
        assertFalse(bm.checkUnlockTier1());
        assertFalse(bm.checkRemoveAds());
        assertFalse(bm.checkAutoRenew());
        assertTrue(bm.checkStorageRenew());
    }

    @Test
    public void storedFlagsGrantRemoveAdsAndProButNotAutoRenew() {
        // Here the flags are written after start, and each check reads them live. remove_ads alone
        // grants only remove-ads; pro grants both, while auto-renew stays false.
        BillingManager bm = BillingManager.getInstance(start(SafeCloudPopup.class));
        prefs("iapprefs").edit().putBoolean("remove_ads", true).commit();
        assertTrue(bm.checkRemoveAds());
        assertFalse(bm.checkUnlockTier1());
        prefs("iapprefs").edit().putBoolean("remove_ads", false).putBoolean("pro", true).commit();
        assertTrue(bm.checkRemoveAds());
        assertTrue(bm.checkUnlockTier1());
        assertFalse(bm.checkAutoRenew());
    }

    @Test
    public void buyingWithoutDetailsLaunchesNoFlowAndUnsoldStorageFails() {
        Activity a = start(SafeCloudPopup.class);
        BillingManager bm = BillingManager.getInstance(a);
        // These two buys are expected to show no toast and start no activity.
        bm.buyRemoveAds();
        bm.buyExtraStorage(5, 12);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The other two storage combinations, (1, 2) and (2, 1), each toast purchase_failed, so
        // the count is exactly 2.
        bm.buyExtraStorage(1, 2);
        bm.buyExtraStorage(2, 1);
        assertEquals(2, ShadowToast.shownToastCount());
        assertToast(R.string.purchase_failed);
    }

    @Test
    public void unverifiedPurchaseGrantsNothingAndFailedResultToasts() throws Exception {
        Activity a = start(SafeCloudPopup.class);
        BillingManager bm = BillingManager.getInstance(a);
        // A purchase JSON for "pro" in state 0, paired with a signature string that the test name
        // calls unverified.
        Purchase p = new Purchase("{\"productId\":\"pro\",\"purchaseToken\":\"t\",\"purchaseState\":0}", "bm90LXNpZ25lZA==");
        bm.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(p));
        // Nothing is granted: no pro from the manager, no isPro flag in "prefs" and no started
        // activity.
        assertFalse(bm.checkUnlockTier1());
        assertFalse(prefs("prefs").getBoolean("isPro", false));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A failed billing result with a null list only toasts purchase_failed.
        bm.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null);
        assertToast(R.string.purchase_failed);
    }

    @Test
    public void olderPurchaseControllerRunsUnpaid() {
        Activity a = start(SafeCloudPopup.class);
        // isPro is stored before PurchaseController is built, and the test expects construction
        // plus the looper run to reset it to false.
        prefs("prefs").edit().putBoolean("isPro", true).commit();
        PurchaseController pc = new PurchaseController(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pc.checkRemoveAds());
        assertFalse(pc.checkUnlockTier1());
        assertFalse(prefs("prefs").getBoolean("isPro", true));
        assertFalse(pc.checkAutoRenew());
        assertTrue(pc.checkStorageRenew());
        pc.buyRemoveAds();
        pc.buyUnlockTier1();
        pc.buyExtraStorage(1, 12);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // As with BillingManager, (1, 12) is silent, while (5, 2) toasts purchase_failed.
        pc.buyExtraStorage(5, 2);
        assertToast(R.string.purchase_failed);
    }

    @Test
    public void tenthLaunchAfterTwentyDaysOffersProAndBuyBuys() {
        // Nine stored launches plus this one make ten, with the first launch 21 days ago, past the
        // twenty days the test name gives.
        remind(9, 21);
        Activity a = start(MainActivity.class);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The first click on rate_popup_btn_rate closes the dialog without a toast or a started
        // activity.
        d.findViewById(R.id.rate_popup_btn_rate).performClick();
        assertFalse(d.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Buy reaches buyUnlockTier1: once pro is owned it answers product_owned.
        prefs("iapprefs").edit().putBoolean("pro", true).commit();
        // The dialog is closed, but its button still answers a direct click, which now reaches the
        // owned-product toast.
        d.findViewById(R.id.rate_popup_btn_rate).performClick();
        assertToast(R.string.product_owned);
    }

    @Test
    public void reminderWaitsForTenLaunchesAndTwentyDaysAndSkipsPro() {
        // Each start here misses one condition: 8 + 1 = 9 launches; then 10 launches but only 19
        // days; then both met but pro owned. No dialog is expected in any case.
        remind(8, 21);
        start(MainActivity.class);
        // A launch without the offer still increments the stored count.
        assertEquals(9, prefs("buyreminder").getLong("launch_count", 0));
        remind(9, 19);
        start(MainActivity.class);
        remind(9, 21);
        prefs("iapprefs").edit().putBoolean("pro", true).commit();
        start(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterAsksAgainAfterMoreLaunchesAndNeverStopsCounting() {
        remind(9, 21);
        start(MainActivity.class);
        // Later closes the offer and restarts the count, so the following start leaves it at 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_popup_btn_later).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        start(MainActivity.class);
        assertEquals(1, prefs("buyreminder").getLong("launch_count", 0));
        remind(9, 21);
        start(MainActivity.class);
        // After Never, a further launch leaves the count at 0, so the offer cannot come back.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_popup_btn_never).performClick();
        start(MainActivity.class);
        assertEquals(0, prefs("buyreminder").getLong("launch_count", 0));
        // Two offers were shown: the one answered with Later and the one answered with Never.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void safeCloudUpsellBuysProAndCloses() {
        SafeCloudPopup a = start(SafeCloudPopup.class);
        Toolbar bar = a.findViewById(R.id.tool_bar);
        // The toolbar title must match the safe_cloud string.
        assertEquals(a.getString(R.string.safe_cloud), bar.getTitle().toString());
        // The first Buy shows nothing; once the pro flag is stored, Buy toasts product_owned.
        a.findViewById(R.id.sc_buy).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        prefs("iapprefs").edit().putBoolean("pro", true).commit();
        a.findViewById(R.id.sc_buy).performClick();
        assertToast(R.string.product_owned);
        // The close menu item finishes the activity.
        shadowOf(a).clickMenuItem(R.id.menu_close);
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(shadows = ShadowInterstitialAd.class)
    public void mainShowsAnInterstitialUnlessAdsAreRemoved() {
        // Reset because the counter is static and keeps counts from earlier starts.
        ShadowInterstitialAd.shown = 0;
        start(MainActivity.class);
        // Any count above zero passes.
        assertTrue(ShadowInterstitialAd.shown > 0);
        ShadowInterstitialAd.shown = 0;
        // With remove_ads stored, MainActivity passes false to setShouldShowAd and no interstitial
        // is counted.
        prefs("iapprefs").edit().putBoolean("remove_ads", true).commit();
        start(MainActivity.class);
        assertEquals(0, ShadowInterstitialAd.shown);
    }
}
