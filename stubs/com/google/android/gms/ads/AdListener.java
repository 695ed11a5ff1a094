// Stand-in for play-services-ads (not served here): the listener the app extends.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
}
