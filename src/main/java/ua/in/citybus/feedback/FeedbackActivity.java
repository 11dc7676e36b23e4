/*
 * Builds an ACTION_SEND intent from the typed text with a fixed subject and type, wraps it in a
 * chooser so the user can pick the app, and then finishes.
 */
package ua.in.citybus.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ua.in.citybus.kharkiv.R;

/**
 * The feedback screen: the user writes a message and sends it with the app of their choice.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        EditText text = findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(getString(R.string.share_intent_type));
            send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
            send.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
            startActivity(Intent.createChooser(send, getString(R.string.feedback_title)));
            // The screen closes as soon as the chooser starts, whether or not a message is sent,
            // and the typed text is not kept.
            finish();
        });
    }
}
