/*
 * Shows the security question whose number was stored at setup and compares the typed answer with
 * the stored one. A match opens the passcode-change screen and closes this one. A mismatch only
 * shows a toast, so the user can try again.
 */
package com.selrira.lockphotovideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrira.lockphotovideo.utils.Preferences;

/**
 * Asks the saved security question. The right answer lets the user set a new PIN or pattern.
 */
public class ForgetPasscodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passcode);

        // The stored number is 1-based because SecurityQuestionActivity saves position + 1, so
        // number 3 reads questions[2]. The number must be from 1 to the array length.
        String[] questions = getResources().getStringArray(R.array.security_questions);
        ((TextView) findViewById(R.id.security_question)).setText(questions[Preferences.getsecurityquestionNumber(this) - 1]);

        final EditText answer = (EditText) findViewById(R.id.security_answer);
        findViewById(R.id.security_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String saved = Preferences.getsecurityanswer(getApplicationContext());
                // Only the typed answer is trimmed, and case is ignored, so " Rex " matches a
                // saved "rex". A null saved answer never matches.
                if (saved != null && saved.equalsIgnoreCase(answer.getText().toString().trim())) {
                    // Resolves the ChangePasscode activity by its name inside this package and
                    // passes the "ChangePasscode" extra set to true.
                    Intent change = new Intent().setClassName(getApplicationContext(), getPackageName() + ".ChangePasscode");
                    change.putExtra("ChangePasscode", true);
                    startActivity(change);
                    // Removes this screen, so Back from the change screen does not return to the
                    // question.
                    finish();
                } else {
                    Toast.makeText(ForgetPasscodeActivity.this, getString(R.string.security_answer_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
