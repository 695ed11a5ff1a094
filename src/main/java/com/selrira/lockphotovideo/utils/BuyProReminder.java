/*
 * Decides on each app launch whether to offer the pro upgrade dialog. It keeps a launch count, a
 * first-launch time and an opt-out flag in the "buyreminder" preferences file. app_launched
 * updates the counters. Once both the launch and day thresholds are met and the tier-1 unlock is
 * not owned, it calls showRateDialog, which resets the counters so the cycle starts over. The
 * dialog's buttons either dismiss it, set the permanent opt-out, or start the tier-1 purchase
 * through the given BillingManager.
 */
package com.selrira.lockphotovideo.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.iap.BillingManager;

public class BuyProReminder {

    private final static int DAYS_UNTIL_PROMPT = 20;
    private final static int LAUNCHES_UNTIL_PROMPT = 10;

    public static void app_launched(Context mContext, final BillingManager billingManager)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("buyreminder", Context.MODE_PRIVATE);
        // Once "dontshowagain" is set, launches are no longer counted and nothing is written.
        if (prefs.getBoolean("dontshowagain", false)) {
            return ;
        }
        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is stored yet, so this launch starts the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
        {
            // 20 days is 20 * 86,400,000 = 1,728,000,000 ms, which is computed in int arithmetic.
            // A DAYS_UNTIL_PROMPT above 24 would overflow int before the value is added to the
            // long.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                if (!billingManager.checkUnlockTier1())
                    showRateDialog(mContext, editor, billingManager);
            }
        }
        // Saves the counters synchronously. showRateDialog may already have committed reset values
        // through this same editor.
        editor.commit();
    }

    public static void showRateDialog(Context mContext,
                                      final SharedPreferences.Editor editor, final BillingManager billingManager)
    {
        final Dialog dialog = new Dialog(mContext);

        // The reset happens before the dialog is shown, so whichever button is pressed, the next
        // prompt needs another 10 launches and 20 days from now.
        editor.putLong("launch_count", 0);
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();

        dialog.setContentView(R.layout.custom_buypro_popup);

        Button btn_later = (Button) dialog.findViewById(R.id.rate_popup_btn_later);
        btn_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        Button btn_never = (Button) dialog.findViewById(R.id.rate_popup_btn_never);
        btn_never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        Button btn_rate = (Button) dialog.findViewById(R.id.rate_popup_btn_rate);
        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingManager.buyUnlockTier1();
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
