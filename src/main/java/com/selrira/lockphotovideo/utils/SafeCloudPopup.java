/*
 * Shows the safe cloud screen with a white-titled toolbar and a buy button that starts the tier-1
 * purchase. A close menu item finishes the activity. The BillingManager taken in onCreate serves
 * the button and is released in onDestroy, so purchases can only be started while the activity is
 * alive.
 */
package com.selrira.lockphotovideo.utils;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.selrira.lockphotovideo.R;
import com.selrira.lockphotovideo.iap.BillingManager;

public class SafeCloudPopup extends AppCompatActivity {

    Toolbar toolbar;

    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_cloud_popup);

        /* Toolbar */
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.safe_cloud);
        toolbar.setTitleTextColor(Color.WHITE);
        // The toolbar must be installed as the support action bar so that onCreateOptionsMenu has
        // a bar to place the close item in.
        setSupportActionBar(toolbar);

        // Add Buy option
        billingManager = BillingManager.getInstance(SafeCloudPopup.this);

        Button buyBtn = (Button) findViewById(R.id.sc_buy);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingManager.buyUnlockTier1();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_secret, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_close) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, pairing with getInstance in onCreate.
        billingManager.release();
        super.onDestroy();
    }


}
