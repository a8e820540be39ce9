package com.ixtefen.fernhillscada;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_about);
      TextView textView = findViewById(R.id.aboutAppName);

      textView.setText(R.string.about_app_name);

      textView = findViewById(R.id.aboutVersion);

      CharSequence s = getString(R.string.about_version_text,
          53880,
          getGraphicEngineVersion(),
          getGraphicEngineCopyrightYear());
      textView.setText(s);
   }

   private native int getGraphicEngineCopyrightYear();

   private native String getGraphicEngineVersion();
}
