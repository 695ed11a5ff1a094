/*
 * Wraps one interstitial ad that starts loading at construction and is shown on request.
 * ShowInterstitialAds shows the ad if it is ready and allowed; otherwise it reloads it. It also
 * registers a listener that shows the ad once it loads, so isAdShowed can turn true after the call
 * has returned. shouldShowAd gates both paths and can be turned off to stop a pending display.
 */
package com.selrira.lockphotovideo.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selrira.lockphotovideo.R;

public class PopUpAds {

    final InterstitialAd mInterstitial;
    Context context;
    private boolean shouldShowAd = true;
    private boolean isAdShowed = false;
    public PopUpAds(Context context){

        this.context = context;
        mInterstitial = new InterstitialAd(context);
        mInterstitial.setAdUnitId(context.getResources().getString(R.string.int_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitial.loadAd(adRequest);

    }

    public boolean isShouldShowAd() {
        return shouldShowAd;
    }

    public void setShouldShowAd(boolean shouldShowAd) {
        this.shouldShowAd = shouldShowAd;
    }

    public boolean isAdShowed() {
        return isAdShowed;
    }

    public void ShowInterstitialAds()
    {
        // Reset on each call so that isAdShowed reflects only this request. Each call also
        // replaces the previous listener.
        isAdShowed = false;
        if(mInterstitial.isLoaded() && shouldShowAd){
            mInterstitial.show();
            isAdShowed = true;
        }

        if(!mInterstitial.isLoaded()){
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitial.loadAd(adRequest);
        }

        // Show the ad once it finishes loading
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(shouldShowAd) {
                    mInterstitial.show();
                    isAdShowed = true;
                }
            }
        });
    }

}
