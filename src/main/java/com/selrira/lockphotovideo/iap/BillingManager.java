/*
 * Wraps a Play Billing client selling one in-app product and nine subscriptions, whose ids come
 * from string resources. The constructor connects, and once setup succeeds it loads product
 * details into two maps; purchase only works after those details arrive. Purchases must pass a
 * signature check against the RSA key in billing_licence_key before being acknowledged. Restored
 * purchases are recorded both in purchasedMap and as true flags in the iapprefs preferences, and
 * the check methods read either source. loadFromGoogle resets the flags and restores from the
 * store again, while onPurchasesUpdated handles fresh purchases by setting flags and opening
 * LoginAfterPurchase.
 */
package com.selrira.lockphotovideo.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.auth.LoginAfterPurchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Lazily created shared instance; it holds the Activity passed to the first getInstance call.
     */
    private static BillingManager instance;

    private final Activity activity;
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

    private final BillingClient billingClient;
    private final String licenceKey;
    /**
     * Details by product id for in-app and subscription products, filled asynchronously after
     * connection and empty until then.
     */
    private final Map<String, SkuDetails> allInappMap;
    private final Map<String, SkuDetails> allSubsMap;
    /**
     * Purchases restored from the store, keyed by product id; onPurchasesUpdated does not add to
     * it.
     */
    private final Map<String, Purchase> purchasedMap;
    /**
     * prefs holds the isPro, isProBought and isProActivated flags; IAPprefs holds one boolean per
     * owned product id.
     */
    private final SharedPreferences prefs;
    private final SharedPreferences IAPprefs;


    /**
     * Later calls ignore their argument and return the instance bound to the first activity.
     */
    public static BillingManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingManager(activity);
        }
        return instance;
    }

    /**
     * Public, so callers can also build separate instances, each of which opens its own
     * connection.
     */
    public BillingManager(Activity activity) {
        this.activity = activity;
        PRODUCT_REMOVE_ADS_ID = activity.getResources().getString(R.string.product_remove_ads_id);
        PRODUCT_UNLOCK_TIER1_ID = activity.getResources().getString(R.string.product_pro_id);

        PRODUCT_1GB_1M = activity.getResources().getString(R.string.product_1gb_1m);
        PRODUCT_1GB_3M = activity.getResources().getString(R.string.product_1gb_3m);
        PRODUCT_1GB_6M = activity.getResources().getString(R.string.product_1gb_6m);
        PRODUCT_1GB_12M = activity.getResources().getString(R.string.product_1gb_12m);
        PRODUCT_5GB_1M = activity.getResources().getString(R.string.product_5gb_1m);
        PRODUCT_5GB_3M = activity.getResources().getString(R.string.product_5gb_3m);
        PRODUCT_5GB_6M = activity.getResources().getString(R.string.product_5gb_6m);
        PRODUCT_5GB_12M = activity.getResources().getString(R.string.product_5gb_12m);

        licenceKey = activity.getResources().getString(R.string.billing_licence_key);
        allInappMap = new HashMap<>();
        allSubsMap = new HashMap<>();
        purchasedMap = new HashMap<>();
        prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        IAPprefs = activity.getSharedPreferences("iapprefs", Activity.MODE_PRIVATE);

        billingClient = BillingClient
                .newBuilder(activity).setListener(this)
                .enablePendingPurchases()
                .build();

        connect();
    }


    /**
     * Reconnects as soon as the service disconnects; after a failed setup nothing is queried and
     * no retry is made.
     */
    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                connect();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getInappDetails();
                    getSubsDetails();
                }
            }
        });
    }

    /**
     * Only purchases in the PURCHASED state pass, so pending ones are rejected. The Base64 licence
     * key is read as an X.509 RSA public key, and the Base64 signature is checked with SHA1withRSA
     * over the UTF-8 bytes of the purchase JSON. Any decoding or crypto exception counts as
     * invalid.
     */
    private boolean isValidPurchase(Purchase p) {
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(licenceKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(p.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(p.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "isValidPurchase: " + e.getMessage());
            return false;
        }
    }

    /**
     * An already acknowledged purchase is left alone; the result is only logged, so a failed
     * acknowledgement is not retried here.
     */
    private void acknowledge(Purchase p) {
        if (!p.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(p.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params,
                    result -> Log.d(TAG, "acknowledgePurchase: " + result.getResponseCode()));
        }
    }

    /**
     * Records every valid in-app purchase under each of its product ids, both in memory and as a
     * true flag.
     */
    private void restoreInapp() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase p : list) {
                    if (!isValidPurchase(p)) {
                        continue;
                    }
                    acknowledge(p);
                    for (String sku : p.getSkus()) {
                        purchasedMap.put(sku, p);
                        IAPprefs.edit().putBoolean(sku, true).apply();
                    }
                }
            }
        });
    }

    /**
     * Same as restoreInapp for subscriptions; because loadFromGoogle first sets all flags false,
     * only products returned here become true again.
     */
    private void restoreSubs() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase p : list) {
                    if (!isValidPurchase(p)) {
                        continue;
                    }
                    acknowledge(p);
                    for (String sku : p.getSkus()) {
                        purchasedMap.put(sku, p);
                        IAPprefs.edit().putBoolean(sku, true).apply();
                    }
                }
            }
        });
    }


    /**
     * Only the remove-ads id is requested as an in-app product; ids the store does not return are
     * simply absent from allInappMap.
     */
    private void getInappDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_REMOVE_ADS_ID);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails details : list) {
                        allInappMap.put(details.getSku(), details);
                    }
                }
            }
        });
    }


    /**
     * Requests the tier-one unlock and the eight storage plans (1 GB and 5 GB for 1, 3, 6 and 12
     * months) as subscriptions.
     */
    private void getSubsDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_UNLOCK_TIER1_ID);

        skuList.add(PRODUCT_1GB_1M);
        skuList.add(PRODUCT_1GB_3M);
        skuList.add(PRODUCT_1GB_6M);
        skuList.add(PRODUCT_1GB_12M);
        skuList.add(PRODUCT_5GB_1M);
        skuList.add(PRODUCT_5GB_3M);
        skuList.add(PRODUCT_5GB_6M);
        skuList.add(PRODUCT_5GB_12M);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails details : list) {
                        allSubsMap.put(details.getSku(), details);
                    }

                }
            }
        });
    }


    /**
     * True if the id was restored in this process or a true flag persists from an earlier run.
     */
    private boolean isPurchased(String sku) {
        if (purchasedMap.containsKey(sku)) {
            return true;
        }

        return IAPprefs.getBoolean(sku,false);
    }

    /**
     * Subscription details win when an id is in both maps; returns null until details have loaded
     * or when the store did not return the id.
     */
    private SkuDetails getProduct(String sku) {
        if (allSubsMap.containsKey(sku)) {
            return allSubsMap.get(sku);
        } else if (allInappMap.containsKey(sku)) {
            return allInappMap.get(sku);
        }

        return null;
    }

    /**
     * Needs the Purchase object itself, so when only a persisted flag exists and no restore has
     * run in this process, it returns false.
     */
    public boolean checkAutoRenew() {
        if (!isPurchased(PRODUCT_UNLOCK_TIER1_ID)) {
            return false;
        }
        Purchase p = purchasedMap.get(PRODUCT_UNLOCK_TIER1_ID);
        if (p == null) {
            return false;
        }
        return p.isAutoRenewing();
    }


    /**
     * True when every owned id other than the tier-one unlock is auto-renewing, and true when none
     * are owned. Example: owning tier-one, a renewing 1 GB/1 month plan and a non-renewing 5 GB/3
     * months plan gives false. The ids come from purchasedMap, so a restored remove-ads purchase
     * is checked too.
     */
    public boolean checkStorageRenew() {
        boolean result = true;
        List<String > list = getOwnedSubs();

        for(String sku:list){
            if (sku.equals(PRODUCT_UNLOCK_TIER1_ID)){
                continue;
            }else {
                Purchase p = purchasedMap.get(sku);
                if (p == null) {
                    return false;
                }else {
                    if (!p.isAutoRenewing()){
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * On OK the success toast shows before validation; valid purchases are acknowledged and their
     * ids collected. Tier-one takes precedence over remove-ads when both appear. Storage
     * subscriptions are acknowledged but neither flagged nor added to purchasedMap. Every other
     * response code, including a user cancel, shows the failure toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.e(TAG, "onPurchasesUpdated: " + billingResult);
        Log.e(TAG, "onPurchasesUpdated: " + list);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            printToast(R.string.purchase_success);
            List<String> purchasedList = new ArrayList<>();
            for (Purchase p : list) {
                if (!isValidPurchase(p)) {
                    continue;
                }
                acknowledge(p);
                purchasedList.addAll(p.getSkus());
            }
            if (purchasedList.contains(PRODUCT_UNLOCK_TIER1_ID)){
                // commit writes the flag to disk before continuing, unlike the apply calls that
                // follow.
                IAPprefs.edit().putBoolean(PRODUCT_UNLOCK_TIER1_ID, true).commit();
                prefs.edit().putBoolean("isPro", true).apply();
                prefs.edit().putBoolean("isProBought", true).apply();

                // LoginAfterPurchase opens only while the pro purchase has not yet been activated.
                if (!prefs.getBoolean("isProActivated", false)){
                    Intent intent = new Intent(activity,LoginAfterPurchase.class);
                    activity.startActivity(intent);
                }

            }else if(purchasedList.contains(PRODUCT_REMOVE_ADS_ID)){
                IAPprefs.edit().putBoolean(PRODUCT_REMOVE_ADS_ID, true).commit();
                Intent intent = new Intent(activity,LoginAfterPurchase.class);
                activity.startActivity(intent);
            }
        } else {
            printToast(R.string.purchase_failed);
        }
    }


    /**
     * If details for the id have not loaded, no flow is launched; only a stack trace is printed
     * and the user sees no message.
     */
    private void purchase(String sku) {
        SkuDetails product = getProduct(sku);
        if (product != null) {
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(product)
                    .build();
            billingClient.launchBillingFlow(activity, purchaseParams);

        } else {
            try {
                throw new Exception("Product not found");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void buyRemoveAds() {
        if (isPurchased(PRODUCT_REMOVE_ADS_ID)) {
            printToast(R.string.product_owned);
        } else {
            purchase(PRODUCT_REMOVE_ADS_ID);
        }
    }

    public void buyUnlockTier1() {
        if (isPurchased(PRODUCT_UNLOCK_TIER1_ID)) {
            printToast(R.string.product_owned);
        } else {
            purchase(PRODUCT_UNLOCK_TIER1_ID);
        }
    }


    /**
     * size is in gigabytes (1 or 5) and month is a term of 1, 3, 6 or 12; for example (5, 6) buys
     * PRODUCT_5GB_6M, while (2, 1) or (1, 2) only show the failure toast. Unlike the other buy
     * methods, ownership is not checked first.
     */
    public void buyExtraStorage(int size, int month) {
        if (size == 1) {
            switch (month) {
                case 1:
                    purchase(PRODUCT_1GB_1M);
                    break;
                case 3:
                    purchase(PRODUCT_1GB_3M);
                    break;
                case 6:
                    purchase(PRODUCT_1GB_6M);
                    break;
                case 12:
                    purchase(PRODUCT_1GB_12M);
                    break;
                default:
                    printToast(R.string.purchase_failed);
            }
        } else if (size == 5) {
            switch (month) {
                case 1:
                    purchase(PRODUCT_5GB_1M);
                    break;
                case 3:
                    purchase(PRODUCT_5GB_3M);
                    break;
                case 6:
                    purchase(PRODUCT_5GB_6M);
                    break;
                case 12:
                    purchase(PRODUCT_5GB_12M);
                    break;
                default:
                    printToast(R.string.purchase_failed);
            }
        } else {
            printToast(R.string.purchase_failed);
        }
    }


    /**
     * A copy of purchasedMap's keys, so it lists restored in-app ids as well as subscriptions, and
     * nothing bought since the last restore.
     */
    public List<String> getOwnedSubs() {
        return new ArrayList<>(purchasedMap.keySet());
    }

    /**
     * Owning the tier-one unlock also counts as removing ads; each product is checked in memory
     * first, then through its persisted flag.
     */
    public boolean checkRemoveAds() {
        boolean isRemoveAdsOwned = false;
        if (purchasedMap.containsKey(PRODUCT_REMOVE_ADS_ID)){
            isRemoveAdsOwned = true;
        }else {
            isRemoveAdsOwned = IAPprefs.getBoolean(PRODUCT_REMOVE_ADS_ID,false);
        }

        if(purchasedMap.containsKey(PRODUCT_UNLOCK_TIER1_ID)){
            return true;
        }
        boolean isUnlockTier1 = IAPprefs.getBoolean(PRODUCT_UNLOCK_TIER1_ID,false);

        return isRemoveAdsOwned || isUnlockTier1;
    }

    public boolean checkUnlockTier1() {
        if (purchasedMap.containsKey(PRODUCT_UNLOCK_TIER1_ID)){
            return true;
        }
        return IAPprefs.getBoolean(PRODUCT_UNLOCK_TIER1_ID,false);
    }

    public void consumeProduct(String sku) {

    }

    /**
     * Sets every key in iapprefs to false with a synchronous commit per key, keeping the keys
     * instead of removing them.
     */
    private void cleanSharedPref() {
        Map<String, ?> map = IAPprefs.getAll();
        for (String key : map.keySet()) {
            IAPprefs.edit().putBoolean(key, false).commit();
        }
    }

    public void release() {

    }

    /**
     * Clears three cached keys in the default preferences and resets all product flags, then
     * queries purchases again. The restores are asynchronous, so until they answer, flag-only
     * checks report nothing owned; purchasedMap is not cleared and keeps its earlier entries.
     */
    public void loadFromGoogle() {
            android.content.SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            preferences.remove("com.selrira.lockphotovideo_preferences.subscriptions.cache.v2_6");
            preferences.remove("com.selrira.lockphotovideo_preferences.products.restored.v2_6");
            preferences.remove("com.selrira.lockphotovideo_preferences.products.cache.v2_6");
            preferences.apply();
            cleanSharedPref();

        restoreInapp();
        restoreSubs();
    }


    /**
     * Goes through runOnUiThread so the toast is shown on the UI thread whichever thread calls
     * this.
     */
    private void printToast(int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = activity.getResources().getString(resId);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
