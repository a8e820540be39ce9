/*
 * Static error screen started by verifyNativeEngine when the native engine is unavailable; it only
 * inflates its layout.
 */
package com.ixtefen.fernhillscada;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LinkErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_error);
    }
}
