/*
 * Sells a one-time remove-ads product, a pro subscription and eight storage subscriptions through
 * a BillingProcessor, with every product id read from string resources in the constructor. The buy
 * methods start the billing flow on the given Activity. That Activity must pass its activity
 * results through handleActivityResult and call release when finished. Outcomes arrive through the
 * IBillingHandler callbacks, which show toasts and, for the pro subscription, write the "isPro"
 * and "isProBought" flags into the private "prefs" file. checkUnlockTier1 and consumeProduct also
 * update "isPro".
 */
package com.selrira.lockphotovideo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.auth.LoginAfterPurchase;

import java.util.List;

public class PurchaseController implements BillingProcessor.IBillingHandler {

    Activity context;
    SharedPreferences prefs;
    /**
     * Built with this instance as its handler, so the billing callbacks further down run on this
     * controller.
     */
    private final BillingProcessor bp;

    private final String PRODUCT_REMOVE_ADS_ID;
    private final String PRODUCT_UNLOCK_TIER1_ID;
    private final String PRODUCT_1GB_1M;
    private final String PRODUCT_1GB_3M;
    private final String PRODUCT_1GB_6M;
    private final String PRODUCT_1GB_12M;
    private final String PRODUCT_5GB_1M;
    private final String PRODUCT_5GB_3M;
    private final String PRODUCT_5GB_6M;
    private final String PRODUCT_5GB_12M;

    private final String licenceKey;

    public PurchaseController(Activity context) {

        this.context = context;
        PRODUCT_REMOVE_ADS_ID = context.getResources().getString(R.string.product_remove_ads_id);
        PRODUCT_UNLOCK_TIER1_ID = context.getResources().getString(R.string.product_pro_id);
        PRODUCT_1GB_1M = context.getResources().getString(R.string.product_1gb_1m);
        PRODUCT_1GB_3M = context.getResources().getString(R.string.product_1gb_3m);
        PRODUCT_1GB_6M = context.getResources().getString(R.string.product_1gb_6m);
        PRODUCT_1GB_12M = context.getResources().getString(R.string.product_1gb_12m);
        PRODUCT_5GB_1M = context.getResources().getString(R.string.product_5gb_1m);
        PRODUCT_5GB_3M = context.getResources().getString(R.string.product_5gb_3m);
        PRODUCT_5GB_6M = context.getResources().getString(R.string.product_5gb_6m);
        PRODUCT_5GB_12M = context.getResources().getString(R.string.product_5gb_12m);

        licenceKey = context.getResources().getString(R.string.billing_licence_key);
        // A named private file, separate from the default preferences that loadFromGoogle edits.
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        bp = new BillingProcessor(context, licenceKey, this);

        // Initialised before the owned lists are read. The loops only log each owned subscription
        // and product at debug level.
        bp.initialize();

        for (int i = 0; i < bp.listOwnedSubscriptions().size(); i++) {
            Log.d("products", "PurchaseController: Subscription: " + bp.listOwnedSubscriptions().get(i).toString());
        }

        for (int i = 0; i < bp.listOwnedProducts().size(); i++) {
            Log.d("products", "PurchaseController: Product" + bp.listOwnedProducts().get(i).toString());
        }

    }

    public void buyRemoveAds() {

        // A product already owned shows the product_owned toast instead of starting a second
        // purchase.
        if (bp.isPurchased(PRODUCT_REMOVE_ADS_ID)) {
            Toast.makeText(context, context.getResources().getString(R.string.product_owned), Toast.LENGTH_SHORT).show();
        } else {
            bp.purchase(context, PRODUCT_REMOVE_ADS_ID, "removeads");
        }

    }

    public void buyUnlockTier1() {

        // Ownership is checked with isSubscribed here, while remove-ads uses isPurchased.
        if (bp.isSubscribed(PRODUCT_UNLOCK_TIER1_ID)) {
            Toast.makeText(context, context.getResources().getString(R.string.product_owned), Toast.LENGTH_SHORT).show();
        } else {
            bp.subscribe(context, PRODUCT_UNLOCK_TIER1_ID, "unlocktier1");
        }

    }

    /**
     * Maps capacity 1 or 5 and duration 1, 3, 6 or 12 to one of the eight storage ids. For
     * example, capacity 5 with duration 6 subscribes PRODUCT_5GB_6M. Any other value, such as
     * capacity 2 or duration 2, shows the purchase_failed toast and starts no flow. Unlike the
     * other buy methods, this one does not check ownership first.
     */
    public void buyExtraStorage(int capacity, int duration) {

        if (capacity == 1) {
            if (duration == 1) {
                bp.subscribe(context, PRODUCT_1GB_1M);
            } else if (duration == 3) {
                bp.subscribe(context, PRODUCT_1GB_3M);
            } else if (duration == 6) {
                bp.subscribe(context, PRODUCT_1GB_6M);
            } else if (duration == 12) {
                bp.subscribe(context, PRODUCT_1GB_12M);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
            }
        } else if (capacity == 5) {
            if (duration == 1) {
                bp.subscribe(context, PRODUCT_5GB_1M);
            } else if (duration == 3) {
                bp.subscribe(context, PRODUCT_5GB_3M);
            } else if (duration == 6) {
                bp.subscribe(context, PRODUCT_5GB_6M);
            } else if (duration == 12) {
                bp.subscribe(context, PRODUCT_5GB_12M);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
        }

    }


    public List<String> getOwnedSubs() {
        return bp.listOwnedSubscriptions();
    }

    /**
     * An active pro subscription also counts as remove-ads, so pro users see no ads without buying
     * that product.
     */
    public boolean checkRemoveAds() {

        return (bp.isPurchased(PRODUCT_REMOVE_ADS_ID)
                || bp.isSubscribed(PRODUCT_UNLOCK_TIER1_ID));
    }

    /**
     * Rewrites "isPro" from the live subscription state on every call, so the flag follows expiry
     * as well as purchase.
     */
    public boolean checkUnlockTier1() {

        Log.d("subs", "checkUnlockTier1: " + bp.isSubscribed(PRODUCT_UNLOCK_TIER1_ID));

        if (bp.isSubscribed(PRODUCT_UNLOCK_TIER1_ID)) {
            prefs.edit().putBoolean("isPro", true).apply();
        } else {
            prefs.edit().putBoolean("isPro", false).apply();
        }


        // Pro is granted to everyone until this cutoff time
        long time = 1561928400000L;

        // Before the cutoff, both the flag and the result are forced to true whatever the
        // subscription state. After it, the result is isSubscribed again. The parse round trip
        // returns the same value as time.
        if (System.currentTimeMillis() < Long.parseLong(String.valueOf(time))) {
            prefs.edit().putBoolean("isPro", true).apply();
            return true;
        }
        return bp.isSubscribed(PRODUCT_UNLOCK_TIER1_ID);
    }

    /**
     * Reads the auto-renew flag from the stored purchase data of the pro subscription. Not being
     * subscribed gives false.
     */
    public boolean checkAutoRenew() {

        if (bp.isSubscribed(PRODUCT_UNLOCK_TIER1_ID)) {

            return bp.getSubscriptionTransactionDetails(PRODUCT_UNLOCK_TIER1_ID).purchaseInfo.purchaseData.autoRenewing;
        }

        return false;
    }

    /**
     * Starts as true and turns false if any owned subscription other than pro has auto-renewing
     * off. With no storage subscriptions owned it returns true. For example, owning pro (not
     * renewing) plus a renewing 1GB_3M subscription gives true.
     */
    public boolean checkStorageRenew() {

        boolean renew = true;
        for (String item : getOwnedSubs()
                ) {

            if (item.equals(PRODUCT_UNLOCK_TIER1_ID)) {
                // the pro subscription is not a storage subscription
            } else if (!bp.getSubscriptionTransactionDetails(item).purchaseInfo.purchaseData.autoRenewing) {
                renew = false;
            }

        }

        return renew;

    }


    public void consumeProduct(String productId) {
        bp.consumePurchase(productId);
        // Consuming the pro id also clears the local "isPro" flag, so it does not outlive the
        // purchase.
        if (productId.equals(PRODUCT_UNLOCK_TIER1_ID)) {
            prefs.edit().putBoolean("isPro", false).apply();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Shown for every successful product, but only the pro subscription changes stored state
        // below.
        Toast.makeText(context, context.getResources().getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();

        if (productId.equals(PRODUCT_UNLOCK_TIER1_ID)) {

            prefs.edit().putBoolean("isPro", true).apply();
            prefs.edit().putBoolean("isProBought", true).apply();

            // LoginAfterPurchase opens only while "isProActivated" is still false, so a user who
            // already activated pro is not sent there again.
            if (!prefs.getBoolean("isProActivated", false)) {
                context.startActivity(new Intent(context, LoginAfterPurchase.class));
            }

        }

    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("subs", "onPurchaseHistoryRestored: ");
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        // The error code and throwable are ignored, so every billing error gives the same
        // purchase_failed toast.
        Toast.makeText(context, context.getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {

    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true when the billing processor recognised and handled the result, so the caller
        // can skip its own handling.
        return bp.handleActivityResult(requestCode, resultCode, data);
    }

    public void release() {
        if (bp != null) bp.release();
    }

    public void loadFromGoogle() {

        // These keys live in the default preferences file, not the private "prefs" file used
        // elsewhere.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Clearing the billing library's cached purchases before reloading them
        editor.remove("com.selrira.lockphotovideo_preferences.subscriptions.cache.v2_6");
        editor.remove("com.selrira.lockphotovideo_preferences.products.restored.v2_6");
        editor.remove("com.selrira.lockphotovideo_preferences.products.cache.v2_6");

        editor.apply();

        // Runs after the removals are applied, so the owned lists are rebuilt from the fetched
        // purchases.
        bp.loadOwnedPurchasesFromGoogle();
    }
}
