package com.selrira.lockphotovideo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.selrira.lockphotovideo.iap.BillingManager;
import com.selrira.lockphotovideo.utils.PhotoHandler;
import com.selrira.lockphotovideo.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PasscodeActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView txt_answer,txtForgotPattern,txt_passcode_text,txtForgetPassword;
    PinEntryEditText pinEntry;
    LinearLayout btn_calc_1,btn_calc_2,btn_calc_3,btn_calc_4,btn_calc_5,btn_calc_6,btn_calc_7,btn_calc_8,btn_calc_9;
    LinearLayout btn_calc_0,btn_calc_done,btn_calc_clear;
    String Passcode = "";
    String Passcode1 = null;
    Integer limit = 4;
    boolean ChangePasscode = false;
    boolean UseFingerprint = false;
    boolean OpenedWithShare = false;
    boolean GoToCloud = false;
    boolean UsePattern = false;
    boolean isBlocked = false;
    private Camera camera;
    private int cameraId = 0;
    int numofTry = 5;
    Intent vault;
    Intent toCloud;
    String lockpattern = "";
    String lockpattern1 = null;
    LinearLayout pin_layout,pattern_layout;
    PatternLockView patternLock;
    TextView txtPatternText;
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passcode);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.activity_security_question);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);

        billingManager = BillingManager.getInstance(this);
        billingManager.loadFromGoogle();

        Passcode = Preferences.getpasscode(this);

        // This line will check if the app was open with secret code
        boolean fromdialer = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("isSecretCodeMode", false);

        // App was open with secret code
        if (fromdialer) {
            PackageManager p = getPackageManager();
            ComponentName c = new ComponentName(getApplicationContext(), "com.selrira.lockphotovideo.MainLauncher");
            p.setComponentEnabledSetting(c, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            //save the value
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("isSecretCodeMode", false).apply();
        }

        setupview();

        Log.d("PasscodeActivity", "onCreate: " + Preferences.getChooseLock(getApplicationContext()));

        if (Passcode == null && !Preferences.getChooseLock(getApplicationContext())) {
            //Password is not set

            // Material dialog theme on API 21 and above
            AlertDialog.Builder build;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                build = new AlertDialog.Builder(PasscodeActivity.this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                build = new AlertDialog.Builder(PasscodeActivity.this);
            }

            // Kullanıcı ilk açılışta buraya düşüyor, dialog gösteriyoruz
            build.setTitle(getResources().getString(R.string.choose_lock_title))
                    .setMessage(getResources().getString(R.string.choose_lock_desc))
                    .setPositiveButton(getResources().getString(R.string.choose_lock_pattern), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Kullanıcı pattern seçti
                            // kayıt ediyoruz
                            Preferences.setUsePattern(getApplicationContext(),true);
                            UsePattern = true;
                            Preferences.setChooseLock(getApplicationContext(),true);

                            pin_layout.setVisibility(View.GONE);
                            pattern_layout.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.choose_lock_pin), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Kullanıcı PIN Seçti,kayıt ediyoruz
                            Preferences.setUsePattern(getApplicationContext(),false);
                            UsePattern = false;
                            Preferences.setChooseLock(getApplicationContext(),true);

                            pin_layout.setVisibility(View.VISIBLE);
                            pattern_layout.setVisibility(View.GONE);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
                    .show();
        }


        // Listen for when the PIN is entered on the keyboard
        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        pinEntry.setFocusable(false); //  Focus gone
        if (pinEntry != null) {
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    validatePIN(str.toString());
                }
            });
        }

        UseFingerprint = Preferences.usefingerprint(this);

        txt_answer.setText("");

        lockpattern = Preferences.getPattern(this);
        UsePattern = Preferences.getUsePattern(this);

        Log.d("PasscodeActivity", "onCreate: UsePattern:"+UsePattern);

        //Is Pattern Use?
        if(UsePattern){
            pin_layout.setVisibility(View.GONE);
            pattern_layout.setVisibility(View.VISIBLE);
        }else{
            pin_layout.setVisibility(View.VISIBLE);
            pattern_layout.setVisibility(View.GONE);
        }


        // Someone is trying to change passcode. Only the unexported ChangePasscode alias may ask.
        if (getIntent().hasExtra("ChangePasscode") && ".ChangePasscode".equals(getIntent().getComponent().getShortClassName())) {
            ChangePasscode = getIntent().getBooleanExtra("ChangePasscode", false);
        }


        //Share Intent
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.d("Came From Share", "onCreate: "+action+" Type: "+type);

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Log.d("Came From Share", "onCreate: Image Shared");
                Uri uri = intent.getParcelableExtra(
                        Intent.EXTRA_STREAM);
                Log.d("Came From Share", "onCreate: Path: "+(uri != null ? uri.getEncodedPath() : null));

                if (uri != null) {
                    // Forward the shared image to the vault
                    vault = new Intent(this, VaultActivity.class);
                    vault.setData(uri);
                    vault.putExtra("Shared", true);
                    vault.putExtra("Type", "Image");
                    OpenedWithShare = true;
                }
            }else if (type.startsWith("video/")) {
                Log.d("Came From Share", "onCreate: Video Shared");
                Uri uri = intent.getParcelableExtra(
                        Intent.EXTRA_STREAM);
                if (uri != null) {
                    // Forward the shared video to the vault
                    vault = new Intent(this, VaultActivity.class);
                    vault.setData(uri);
                    vault.putExtra("Shared", true);
                    vault.putExtra("Type", "Video");
                    OpenedWithShare = true;
                }
            }
        }else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null){

            if (type.startsWith("image/")) {
                Log.d("Came From Share", "onCreate:Multiple Image Shared");
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    // Forward the shared images to the vault
                    vault = new Intent(this, VaultActivity.class);
                    vault.putParcelableArrayListExtra("imageUris", imageUris);
                    vault.putExtra("Shared", true);
                    vault.putExtra("Type", "Image_Multiple");
                    OpenedWithShare = true;
                }
            } else if (type.startsWith("video/")) {
                Log.d("Came From Share", "onCreate: Multiple Video Shared");
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    // Forward the shared videos to the vault
                    vault = new Intent(this, VaultActivity.class);
                    vault.putParcelableArrayListExtra("imageUris", imageUris);
                    vault.putExtra("Shared", true);
                    vault.putExtra("Type", "Video_Multiple");
                    OpenedWithShare = true;
                }
            }
        }else if(intent.hasExtra("Shared") && intent.hasExtra("Type")){
            // Shared, forward to the cloud screen
            if ((intent.getStringExtra("Type").equals("Image_Multiple")) || (intent.getStringExtra("Type").equals("Video_Multiple"))) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra("imageUris");

                toCloud = new Intent(this, CloudActivity.class);
                toCloud.putParcelableArrayListExtra("imageUris",imageUris);
                toCloud.putExtra("Shared", true);
                toCloud.putExtra("Type", intent.getStringExtra("Type"));
                GoToCloud = true;
            }else{
                Uri uriFile = intent.getData();
                if (uriFile != null) {
                    toCloud = new Intent(this, CloudActivity.class);
                    toCloud.setData(uriFile);
                    toCloud.putExtra("Shared", true);
                    toCloud.putExtra("Type", intent.getStringExtra("Type"));
                    GoToCloud = true;
                }
            }
        }

        if((!UsePattern && Passcode==null) || (UsePattern && lockpattern==null)) {
            //no Password set for the first time. Prompt the user to set one
            if(!UsePattern ) {
                txt_passcode_text.setVisibility(View.VISIBLE);
                txt_passcode_text.setText(getResources().getString(R.string.sifreolustur));
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.custom_instruction_popup);
                dialog.setCanceledOnTouchOutside(false);
                TextView txtMessage = (TextView) dialog.findViewById(R.id.instruction_popup_desc);
                txtMessage.setText(getResources().getString(R.string.talimatuzun));

                Button btnyes = (Button) dialog.findViewById(R.id.instruction_popup_btn_yes);
                btnyes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else {
                txtPatternText.setVisibility(View.VISIBLE);
                txtPatternText.setText(getResources().getString(R.string.pattern_create));

                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.custom_instruction_popup);
                dialog.setCanceledOnTouchOutside(false);
                TextView txtMessage = (TextView) dialog.findViewById(R.id.instruction_popup_desc);
                txtMessage.setText(getResources().getString(R.string.talimatuzun));

                Button btnyes = (Button) dialog.findViewById(R.id.instruction_popup_btn_yes);
                btnyes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        }

        if (ChangePasscode) {
            if (UsePattern){
                lockpattern = null;
                txtPatternText.setText(getResources().getString(R.string.pattern_create));
            }else {
                Passcode = null;
                txt_passcode_text.setVisibility(View.VISIBLE);
                txt_passcode_text.setText(getResources().getString(R.string.yenisifre));
            }
        }

        // Pattern setting
        patternLock.setCorrectStateColor((getResources().getColor(R.color.correct)));
        patternLock.setWrongStateColor((getResources().getColor(R.color.wrong)));
        patternLock.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                Log.d("desen", "onComplete: "+ "Çizilen: "+PatternLockUtils.patternToString(patternLock, pattern));

                // no pattern stored: first start or pattern change
                if (lockpattern == null){
                    //first input, ask for a second time input
                    if (lockpattern1 == null) {
                        // Take the first pattern
                        Log.d("desen", "onComplete: 2.desen çiz");
                        txtPatternText.setText(getResources().getString(R.string.pattern_create_second));
                        lockpattern1 = PatternLockUtils.patternToString(patternLock, pattern);
                        patternLock.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                patternLock.clearPattern();
                            }
                        },200);
                    } else {
                        // Passcode temp is available,compare with second time input
                        Log.d("desen", "onComplete: Temp: "+ lockpattern1 + " Now: "+ PatternLockUtils.patternToString(patternLock, pattern));
                        if (lockpattern1.equals(PatternLockUtils.patternToString(patternLock, pattern))) {

                            if (ChangePasscode){
                                // this is a change passcode.save the passcode and return back to the main menu
                                Preferences.setPattern(getApplicationContext(), PatternLockUtils.patternToString(patternLock, pattern));
                                Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(launcher);
                                finish();
                            }else {

                                // Save the pattern
                                Preferences.setPattern(getApplicationContext(), PatternLockUtils.patternToString(patternLock, pattern));

                                // If there is no security question, bring up the screen for user to ask a question
                                if (Preferences.getsecurityanswer(getApplicationContext()) == null) {
                                    Intent SecurityQuestionIntent = new Intent(getApplicationContext(), SecurityQuestionActivity.class);
                                    startActivity(SecurityQuestionIntent);
                                    finish();
                                }else {
                                    // Go to the main screen
                                    Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(launcher);
                                    finish();
                                }
                            }

                        } else {
                            // passcodes don't match.error message
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.patterns_doesnot_match),Toast.LENGTH_SHORT).show();
                            patternLock.setViewMode(PatternLockView.PatternViewMode.WRONG);
                            // clear after 300ms
                            patternLock.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    patternLock.clearPattern();
                                }
                            },300);
                        }
                    }
                }else {
                    if (PatternLockUtils.patternToString(patternLock, pattern).equals(lockpattern)){
                        patternLock.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                        // clear after 300ms
                        patternLock.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                patternLock.clearPattern();
                            }
                        },300);

                        if (Preferences.getsecurityanswer(getApplicationContext()) == null){
                            // Bring up security question screen
                            Intent SecurityQuestionIntent = new Intent(getApplicationContext(), SecurityQuestionActivity.class);
                            startActivity(SecurityQuestionIntent);
                            finish();
                        }else{
                            Log.d("Opened with Share", "onClick: " + OpenedWithShare);
                            if (OpenedWithShare){
                                Log.d("Opened with Share", "onClick: Starting Vault");
                                startActivity(vault);
                                // Finish current activity and go to Vault Activity
                                finish();
                            }else{
                                if (GoToCloud){
                                    if (billingManager.checkUnlockTier1()) {
                                        startActivity(toCloud);
                                        // Finish current activity and go to Cloud Activity
                                        finish();
                                    }else{
                                        Toast.makeText(PasscodeActivity.this, getResources().getString(R.string.this_is_pro_feature), Toast.LENGTH_SHORT).show();
                                        Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(launcher);
                                        finish();
                                    }
                                }else {
                                    Log.d("Opened with Share", "onClick: Starting Main");
                                    Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(launcher);
                                    // Finish current activity
                                    finish();
                                }
                            }
                        }
                    }else{
                        patternLock.setViewMode(PatternLockView.PatternViewMode.WRONG);
                        // clear after 300ms
                        patternLock.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                patternLock.clearPattern();
                            }
                        },300);

                        // Wrong pattern, after too many tries don't allow user to draw on the lock screen
                        numofTry--;
                        txtPatternText.setText(getResources().getString(R.string.wrong_pass_error) + numofTry);
                        if (numofTry < 1) {
                            txtPatternText.setText(getResources().getString(R.string.wrong_pass_toomany));
                            patternLock.setEnabled(false);
                            startHandlerThread();
                            // create a waiting time of 10 seconds before allowing
                            // another attempt
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    numofTry = 5;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            enablePattern();
                                        }
                                    });
                                }
                            }, 10000);

                            if (Preferences.getCatchSpy(PasscodeActivity.this))
                                PasscodeActivityPermissionsDispatcher.takePhotoWithPermissionCheck(PasscodeActivity.this);
                        }
                    }
                }

            }

            @Override
            public void onCleared() {

            }
        });


        txtForgotPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ForgetPassIntent = new Intent(getApplicationContext(), ForgetPasscodeActivity.class);
                startActivity(ForgetPassIntent);
                finish();
            }
        });

        txt_answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Passcode == null) {
                    if (s.length() == limit) {
                        btn_calc_done.setEnabled(true);
                    } else {
                        btn_calc_done.setEnabled(false);
                    }
                }
            }
        });

        btn_calc_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "1");
                }
                if (!isBlocked) {
                    pinEntry.append("1");
                }
            }
        });

        btn_calc_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "2");
                }
                if (!isBlocked) {
                    pinEntry.append("2");
                }
            }
        });

        btn_calc_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "3");
                }
                if (!isBlocked) {
                    pinEntry.append("3");
                }
            }
        });

        btn_calc_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "4");
                }
                if (!isBlocked) {
                    pinEntry.append("4");
                }
            }
        });

        btn_calc_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "5");
                }
                if (!isBlocked) {
                    pinEntry.append("5");
                }
            }
        });

        btn_calc_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "6");
                }
                if (!isBlocked) {
                    pinEntry.append("6");
                }
            }
        });

        btn_calc_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "7");
                }
                if (!isBlocked) {
                    pinEntry.append("7");
                }
            }
        });

        btn_calc_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "8");
                }
                if (!isBlocked) {
                    pinEntry.append("8");
                }
            }
        });

        btn_calc_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit) {
                    txt_answer.setText(text + "9");
                }
                if (!isBlocked) {
                    pinEntry.append("9");
                }
            }
        });

        btn_calc_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = txt_answer.getText().toString();
                if (text.length() < limit && !text.equalsIgnoreCase("0")) {
                    txt_answer.setText(text + "0");
                    if (!isBlocked) {
                        pinEntry.append("0");
                    }
                }
            }
        });

        btn_calc_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String PIN = pinEntry.getText().toString();
                validatePIN(PIN);
            }
        });

        btn_calc_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_answer.setText("");
                pinEntry.setText(null);
            }
        });

        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ForgetPassIntent = new Intent(getApplicationContext(), ForgetPasscodeActivity.class);
                startActivity(ForgetPassIntent);
                finish();
            }
        });

    }

    public void validatePIN(String PIN){
        //Set Pasword
        if (Passcode == null) {
            if (Passcode1 == null) {
                Passcode1 = PIN;
                txt_passcode_text.setText(getResources().getString(R.string.sifreyitekrarla));
                txt_answer.setText("");
                pinEntry.setText(null);
            } // last check
            else if (Passcode1.equalsIgnoreCase(PIN)) {
                if (ChangePasscode) {
                    // Reset the pin
                    Preferences.savepasscode(getApplicationContext(), Passcode1);
                    finish();
                } else {
                    Preferences.savepasscode(getApplicationContext(), Passcode1);
                    // If no security question, then show screen for the first time
                    if (Preferences.getsecurityanswer(getApplicationContext()) == null) {
                        Intent in = new Intent(getApplicationContext(), SecurityQuestionActivity.class);
                        startActivity(in);
                        finish();
                    } else {
                        Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(launcher);
                        finish();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pins_doesnot_match), Toast.LENGTH_SHORT).show();
                txt_answer.setText("");
                pinEntry.setText(null);
            }
        } else {
            // Password is already set.Check if it matches
            if (!PIN.equalsIgnoreCase("")) {
                if (PIN.equalsIgnoreCase(Passcode)) {
                    // Bring up security question screen
                    if (Preferences.getsecurityanswer(getApplicationContext()) == null) {
                        Intent SecurityQuestionIntent = new Intent(getApplicationContext(), SecurityQuestionActivity.class);
                        startActivity(SecurityQuestionIntent);
                        finish();
                    } else {

                        Log.d("Opened with Share", "onClick: " + OpenedWithShare);
                        if (OpenedWithShare){
                            Log.d("Opened with Share", "onClick: Starting Vault");
                            startActivity(vault);
                            // Finish current activity and go to Vault Activity
                            finish();
                        }else{

                            if (GoToCloud){

                                if (billingManager.checkUnlockTier1()) {
                                    startActivity(toCloud);
                                    // Finish current activity and go to Cloud Activity
                                    finish();
                                }else{
                                    Toast.makeText(this, getResources().getString(R.string.this_is_pro_feature), Toast.LENGTH_SHORT).show();
                                    Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(launcher);
                                    finish();
                                }

                            }else {
                                Log.d("Opened with Share", "onClick: Starting Main");
                                Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(launcher);
                                // Finish current activity
                                finish();
                            }
                        }
                    }
                    finish();
                } else {
                    // display error message and decrement the counter
                    txt_answer.setText("");
                    pinEntry.setText(null);
                    numofTry--;
                    txt_passcode_text.setVisibility(View.VISIBLE);
                    txt_passcode_text.setText(getResources().getString(R.string.wrong_pass_error) + numofTry);
                    if (numofTry < 1) {
                        txt_passcode_text.setVisibility(View.VISIBLE);
                        txt_passcode_text.setText(getResources().getString(R.string.wrong_pass_toomany));
                        btn_calc_done.setEnabled(false);
                        isBlocked = true;
                        // create a waiting time of 10 seconds before allowing
                        // another attempt
                        startHandlerThread();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                numofTry = 5;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        enablePIN();
                                    }
                                });
                            }
                        }, 10000);

                        if (Preferences.getCatchSpy(this))
                            PasscodeActivityPermissionsDispatcher.takePhotoWithPermissionCheck(this);

                    }
                }
            }
        }
    }

    public void enablePattern() {
        patternLock.setEnabled(true);
        txtPatternText.setText("");
    }

    public void enablePIN() {
        txt_answer.setText("");
        txt_passcode_text.setText("");
        txt_passcode_text.setVisibility(View.GONE);
        btn_calc_done.setEnabled(true);
        isBlocked = false;
    }

    @NeedsPermission({Manifest.permission.CAMERA})
    public void takePhoto() {
        //Takes the hidden shot in the back
        //check if camera is accessible
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // no camera on this device
            Toast.makeText(this, "No camera on this device", Toast.LENGTH_LONG).show();
        } else {
            cameraId = findFrontFacingCamera();
            if (cameraId < 0) {
                //no front facing camera
                Toast.makeText(this, "No front facing camera found.",
                        Toast.LENGTH_LONG).show();
            } else {
                camera = Camera.open(cameraId);
            }
        }
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            camera.takePicture(null, null,
                    new PhotoHandler(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int findFrontFacingCamera() {
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d("foto", "Camera found");
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PasscodeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA})
    void permissionDenied(){
        //it's not important if not allowed,let's just leave this empty
    }

    public void takePermissions(){

    }

    public void startHandlerThread() {
        // The thread of an earlier block has done its work by now
        if (mHandlerThread != null) mHandlerThread.quitSafely();
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;

    private void setupview(){
        //Set The Custom Fonts
        Typeface typeface = Typeface.createFromAsset(getAssets(), "gotham.otf");

        patternLock = (PatternLockView) findViewById(R.id.pattern_lock_view);
        pin_layout = (LinearLayout)findViewById(R.id.pin_layout);
        pattern_layout = (LinearLayout)findViewById(R.id.pattern_layout);
        txt_answer = (TextView) findViewById(R.id.txt_answer);
        txtPatternText = (TextView)findViewById(R.id.pattern_text);
        txtForgotPattern = (TextView)findViewById(R.id.pattern_forgot);
        txt_passcode_text = (TextView)findViewById(R.id.txt_passcode_text);
        txtForgetPassword = (TextView)findViewById(R.id.txtForgetPassword);

        btn_calc_1 = (LinearLayout) findViewById(R.id.btn_calc_1);
        btn_calc_2 = (LinearLayout) findViewById(R.id.btn_calc_2);
        btn_calc_3 = (LinearLayout) findViewById(R.id.btn_calc_3);
        btn_calc_4 = (LinearLayout) findViewById(R.id.btn_calc_4);
        btn_calc_5 = (LinearLayout) findViewById(R.id.btn_calc_5);

        btn_calc_6 = (LinearLayout) findViewById(R.id.btn_calc_6);
        btn_calc_7 = (LinearLayout) findViewById(R.id.btn_calc_7);
        btn_calc_8 = (LinearLayout) findViewById(R.id.btn_calc_8);
        btn_calc_9 = (LinearLayout) findViewById(R.id.btn_calc_9);
        btn_calc_0 = (LinearLayout) findViewById(R.id.btn_calc_0);

        btn_calc_done = (LinearLayout) findViewById(R.id.btn_calc_done);
        btn_calc_clear = (LinearLayout) findViewById(R.id.btn_calc_clear);

        TextView txt_0 = (TextView)findViewById(R.id.txt_0);
        TextView txt_1 = (TextView)findViewById(R.id.txt_1);
        TextView txt_2 = (TextView)findViewById(R.id.txt_2);
        TextView txt_3 = (TextView)findViewById(R.id.txt_3);
        TextView txt_4 = (TextView)findViewById(R.id.txt_4);
        TextView txt_5 = (TextView)findViewById(R.id.txt_5);
        TextView txt_6 = (TextView)findViewById(R.id.txt_6);
        TextView txt_7 = (TextView)findViewById(R.id.txt_7);
        TextView txt_8 = (TextView)findViewById(R.id.txt_8);
        TextView txt_9 = (TextView)findViewById(R.id.txt_9);

        txt_0.setTypeface(typeface);
        txt_1.setTypeface(typeface);
        txt_2.setTypeface(typeface);
        txt_3.setTypeface(typeface);
        txt_4.setTypeface(typeface);
        txt_5.setTypeface(typeface);
        txt_6.setTypeface(typeface);
        txt_7.setTypeface(typeface);
        txt_8.setTypeface(typeface);
        txt_9.setTypeface(typeface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UseFingerprint && !ChangePasscode) {
            Reprint.initialize(this);
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    Reprint.cancelAuthentication();
                    Intent launcher = new Intent(getApplicationContext(), MainActivity.class);
                    // Shared items go on as after a right PIN or pattern
                    startActivity(OpenedWithShare ? vault : GoToCloud && billingManager.checkUnlockTier1() ? toCloud : launcher);
                    finish();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Reprint.cancelAuthentication();
        if (mHandlerThread != null) mHandlerThread.quitSafely();
        billingManager.release();
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Reprint.cancelAuthentication();
        finish();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!ChangePasscode) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }else {
            super.onBackPressed();
        }
    }

}
