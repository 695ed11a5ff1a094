/*
 * Sets up a two-page pager with the file browser first and the locked folder second. It also gets
 * the billing manager, which both the buy-pro reminder and the interstitial ad consult. Back goes
 * to the visible page before the activity handles it. The manager obtained in onCreate is released
 * in onDestroy.
 */
package com.selrira.lockphotovideo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.selrira.lockphotovideo.hide_folder.BaseFragment;
import com.selrira.lockphotovideo.hide_folder.fragment.FileBrowserFragment;
import com.selrira.lockphotovideo.hide_folder.fragment.LockedFolderFragment;
import com.selrira.lockphotovideo.iap.BillingManager;
import com.selrira.lockphotovideo.utils.BuyProReminder;
import com.selrira.lockphotovideo.utils.PopUpAds;

/**
 * The unlocked vault: the device's files to hide on the first page, the hidden ones on the second.
 */
public class MainActivity extends AppCompatActivity {

    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The order of titles matches getItem: position 0 is the file browser and every other
        // position is the locked folder. getCount follows titles.length, so adding a third title
        // would add a second locked-folder page.
        final int[] titles = {R.string.tab_file_browser, R.string.tab_locked_folder};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when it has no fragment for that
                // position yet, so each page's instance is created once and then reused.
                return position == 0 ? new FileBrowserFragment() : new LockedFolderFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });

        billingManager = BillingManager.getInstance(this);
        // Counts this launch toward the buy-pro reminder. BillingTest expects the offer after ten
        // launches and twenty days, and never once pro is owned.
        BuyProReminder.app_launched(this, billingManager);

        PopUpAds popUpAds = new PopUpAds(this);
        // The ad may show only while remove-ads is not owned. BillingTest checks that no
        // interstitial shows once the remove_ads flag is stored.
        popUpAds.setShouldShowAd(!billingManager.checkRemoveAds());
        popUpAds.ShowInterstitialAds();
    }

    /**
     * The pager shows its current page's menu only, so that page gets Back first.
     */
    @Override
    public void onBackPressed() {
        // The pager keeps neighbouring pages attached, so several fragments can be present at
        // once. isMenuVisible picks out the current page, and the first BaseFragment that returns
        // true consumes Back.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isMenuVisible()
                    && ((BaseFragment) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with getInstance in onCreate.
        billingManager.release();
        super.onDestroy();
    }
}
