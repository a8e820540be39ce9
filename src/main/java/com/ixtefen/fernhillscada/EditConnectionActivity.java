/*
 * Form for creating or editing a connection. onCreate loads the recent connection list, fills the
 * name, server, user and password fields from any parameters in the launching intent, and wires
 * the save button. Saving builds new parameters from the fields together with the recent list's
 * native handle and returns them to the caller as RESULT_OK. The server field's watcher enables
 * save only while that field is non-empty and has no whitespace.
 */
package com.ixtefen.fernhillscada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class EditConnectionActivity extends AppCompatActivity {
    /**
     * Its native handle is needed both to build parameters and to read the stored password.
     */
    RecentConnectionList recentList;

    private EditText nameEdit;
    private EditText serverEdit;
    private EditText userEdit;
    private EditText passwordEdit;
    private Button saveButton;

    /**
     * Clearing a non-empty server field fires its watcher, which disables save.
     */
    private void clearFields() {
        nameEdit.setText("");
        serverEdit.setText("");
        userEdit.setText("");
        passwordEdit.setText("");
    }

    private void saveAndReturn() {
        // Built from the current field text, with the recent list passed so the native side
        // receives its handle along with the password.
        LinkParameters linkParameters = new LinkParameters(recentList,
                nameEdit.getText().toString(),
                serverEdit.getText().toString(),
                userEdit.getText().toString(),
                passwordEdit.getText().toString());
        Intent returnData = new Intent();
        returnData.putExtra("com.ixtefen.fernhillscada.CONNECT_PARAMS", linkParameters);
        // Leaving by back instead returns no OK result, and the list screen ignores anything but
        // RESULT_OK.
        setResult(Activity.RESULT_OK, returnData);
        finish();
    }

    private void openAbout() {
        Intent actIntent = new Intent(this, AboutActivity.class);
        startActivity(actIntent);
    }

    private void openHelp() {
        Intent actIntent = new Intent(this, HelpActivity.class);
        actIntent.putExtra("com.ixtefen.fernhillscada.HELP_CONTENT",
                getString(R.string.edit_connection_help));
        startActivity(actIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_connection);

        File recentFile = getFilesDir();
        recentList = new RecentConnectionList(recentFile);

        nameEdit = findViewById(R.id.addConnectionName);
        serverEdit = findViewById(R.id.addConnectionServer);
        userEdit = findViewById(R.id.addConnectionUser);
        passwordEdit = findViewById(R.id.addConnectionPass);
        saveButton = findViewById(R.id.addConnectionSave);

        Intent data = this.getIntent();

        // Null for an add, since launchAddConnection sends no extra; the fields then stay empty
        // and save starts disabled until a valid server is typed.
        LinkParameters linkParameters = LinkParameters.fromIntent(data);
        if (linkParameters != null) {
            nameEdit.setText(linkParameters.getConnectionName());
            serverEdit.setText(linkParameters.getAddressOrNodeName());
            userEdit.setText(linkParameters.getUserName());
            // The password is fetched natively using the recent list handle, not from the
            // parameters alone.
            passwordEdit.setText(linkParameters.getPassword(recentList));
        } else {
            saveButton.setEnabled(false);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndReturn();
            }
        });

        serverEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Save needs a server value with no whitespace: "plant1" enables it, while "" or
                // "plant 1" disables it, because any whitespace character clears the flag during
                // the scan.
                boolean haveString = charSequence.length() != 0;

                for (int j = 0; j < charSequence.length(); j++) {
                    if (Character.isWhitespace(charSequence.charAt(j))) {
                        haveString = false;
                    }
                }

                saveButton.setEnabled(haveString);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_edit_connection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.optionsClear) {
            clearFields();
            return true;
        } else if (menuItem.getItemId() == R.id.optionsAbout) {
            openAbout();
            return true;
        } else if (menuItem.getItemId() == R.id.optionsHelp) {
            openHelp();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
