/*
 * Shows a fatal error message. showFatalError starts this screen with the message in an intent
 * extra and finishes the calling activity, and onCreate wraps that message between two string
 * resources before displaying it.
 */
package com.ixtefen.fernhillscada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FatalErrorActivity extends AppCompatActivity {
    static public void showFatalError(Activity activity, String messageText) {
        Intent intent = new Intent(activity, FatalErrorActivity.class);
        putMessageExtra(messageText, intent);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Public so other code can put the message into its own intent under the same key that
     * onCreate reads.
     */
    public static void putMessageExtra(String messageText, Intent intent) {
        intent.putExtra("messageText", messageText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fatal_error);

        String messageText = getString(R.string.fatalErrorTextFormat1) +
                getIntent().getStringExtra("messageText") +
                getString(R.string.fatalErrorTextFormat2);

        TextView messageView = findViewById(R.id.textViewMessage);
        messageView.setText(messageText);
    }
}
