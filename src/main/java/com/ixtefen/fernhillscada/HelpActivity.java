/*
 * Displays HTML passed in the HELP_CONTENT extra in a WebView, loaded with no base URL, UTF-8
 * encoding and no history URL.
 */
package com.ixtefen.fernhillscada;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Intent receivedIntent = getIntent();

        // Both shown callers pass a help string resource here.
        String helpHTML = receivedIntent.getStringExtra("com.ixtefen.fernhillscada.HELP_CONTENT");
        WebView webView = findViewById(R.id.webViewHelp);
        webView.loadDataWithBaseURL(null, helpHTML, "text/html", "utf-8", null);
    }
}
