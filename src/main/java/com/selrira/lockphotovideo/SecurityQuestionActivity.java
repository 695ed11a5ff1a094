/*
 * Fills a spinner from the question array. On save it stores the chosen question's 1-based number
 * and the trimmed answer, then opens MainActivity and closes itself. An empty answer only shows a
 * toast, and nothing is stored.
 */
package com.selrira.lockphotovideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selrira.lockphotovideo.utils.Preferences;

/**
 * Asked once after the first lock is set: the question and answer that later reset a forgotten
 * passcode. Questions are numbered from 1.
 */
public class SecurityQuestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question);

        final Spinner question = (Spinner) findViewById(R.id.security_question);
        // The spinner's positions follow the same array that ForgetPasscodeActivity reads, so
        // reordering the array changes which question a stored number names.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.security_questions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        question.setAdapter(adapter);

        final EditText answer = (EditText) findViewById(R.id.security_answer);
        findViewById(R.id.security_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means an answer of only spaces becomes empty and is refused here.
                // Surrounding spaces are also dropped from the stored answer.
                String text = answer.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(SecurityQuestionActivity.this, getString(R.string.security_answer_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Position 0 is stored as 1. ForgetPasscodeActivity subtracts 1 again to index the
                // array.
                Preferences.savesecurityquestionNumber(getApplicationContext(), question.getSelectedItemPosition() + 1);
                Preferences.savesecurityanswer(getApplicationContext(), text);
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                // Keeps this setup step off the back stack.
                finish();
            }
        });
    }
}
