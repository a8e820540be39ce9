/*
 * Lists recent connections and starts one. onCreate checks the native engine, loads the recent
 * list from the app's files directory and binds it to a RecyclerView through the inner adapter. If
 * auto-connect yields parameters, it opens the operator window at once and finishes; otherwise it
 * registers launchers for the add and edit screens. A tap on a row connects to that entry, and the
 * row's popup deletes it or opens the edit screen, remembering the row in selectedIndex so the
 * edit result can replace it. The list is dropped in onStop and reloaded in onRestart.
 */
package com.ixtefen.fernhillscada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public class ConnectListActivity extends AppCompatActivity {
    /**
     * Built from the files directory in onCreate and onRestart and set to null in onStop;
     * getItemCount reports no rows while it is null.
     */
    private RecentConnectionList recentList;
    private ConnectionAdapter adapter;

    /**
     * Set by registerResultLaunchers only on the onCreate path that does not connect
     * automatically; launchAddConnection and the popup's edit action launch through them.
     */
    private ActivityResultLauncher<Intent> addLauncher;
    private ActivityResultLauncher<Intent> editLauncher;

    // Get the link parameters from the shared preferences to use in an
    // automatic connection. If there isn't one, display the list
    // of recent connnections to the operator.
    private LinkParameters getDefaultLinkParameters() {
        // Check for the NO_AUTO_CONNECT extra. If it's set, do not connect
        // automatically.
        if (getIntent().getBooleanExtra("com.ixtefen.fernhillscada.NO_AUTO_CONNECT", false)) {
            Log.d("ConnectListActivity", "NoAutoConnect is True");
            return null;
        }
        // Auto-connect stays off unless the preference is stored as true; a missing key counts as
        // false.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_auto_connect", false)) {
            Log.d("ConnectListActivity", "Auto Connect is disabled");
            return null;
        }

        String connectionString = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("automatic_connection", "");
        Log.d("ConnectListActivity", String.format("Default link: %s", connectionString));
        // An empty string, which is also the default for a missing key, means no connection is
        // configured.
        if (connectionString.length() == 0) {
            return null;
        }
        // The stored string is parsed natively into a new parameters object that owns its handle.
        return new LinkParameters(connectionString);
    }

    /**
     * Any result code other than RESULT_OK, such as a cancel, is ignored. When addConnection
     * returns true, a new entry sits at row 0 and only that insertion is announced; when it
     * returns false, every row is rebound instead.
     */
    private void handleAddResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            LinkParameters params = LinkParameters.fromIntent(result.getData());
            if (recentList.addConnection(params)) {
                adapter.notifyItemInserted(0);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the edited parameters over the entry at selectedIndex, the row picked from the popup
     * before the edit screen opened, and rebinds only that row.
     */
    private void handleEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            LinkParameters params =
                    LinkParameters.fromIntent(result.getData());
            recentList.updateConnection(selectedIndex, params);
            adapter.notifyItemChanged(selectedIndex);
        }
    }

    /**
     * The AndroidX result API requires registration before the activity reaches the started state,
     * so this is called from onCreate.
     */
    private void registerResultLaunchers() {
        addLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleAddResult(result));

        editLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleEditResult(result));
    }

    /**
     * Recurses into children before toggling the view itself. It sets clickability along with the
     * enabled state, so a disabled row also stops taking clicks; a null view is ignored.
     */
    public static void setViewTreeEnabled(View view, boolean enabled) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setViewTreeEnabled(vg.getChildAt(i), enabled);
                }
            }
            view.setClickable(enabled);
            view.setEnabled(enabled);
        }
    }

    private void openAbout() {
        Intent actIntent = new Intent(this, AboutActivity.class);
        startActivity(actIntent);
    }

    private void openHelp() {
        Intent actIntent = new Intent(this, HelpActivity.class);
        actIntent.putExtra("com.ixtefen.fernhillscada.HELP_CONTENT", getString(R.string.connect_help));
        startActivity(actIntent);
    }

    private void openSettings() {
        Intent actIntent = new Intent(this, SettingsActivity.class);
        startActivity(actIntent);
    }

    private void connectTo(LinkParameters linkParameters) {
        Log.d("ConnectListActivity", String.format("Connect to: %s", linkParameters.getDisplayString()));
        Intent actIntent = new Intent(this, OperatorWindowActivity.class);
        // The extra is written through writeToParcel, so the operator window gets its own copy
        // rebuilt from the saved string.
        actIntent.putExtra("com.ixtefen.fernhillscada.CONNECT_PARAMS", linkParameters);
        startActivity(actIntent);

        // Finishing removes this list from the back stack once the connection screen has been
        // started.
        finish();
    }

    /**
     * Row holder. Positions are read from getAdapterPosition when an event fires, not at bind
     * time, so they follow later inserts and removals.
     */
    class ConnectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, PopupMenu.OnMenuItemClickListener {
        final TextView nameView;
        final View rowView;

        ConnectionViewHolder(View view) {
            super(view);
            rowView = view;
            nameView = view.findViewById(R.id.rowName);

            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        void bindParameters(LinkParameters linkParameters) {
            String displayString = linkParameters.getDisplayString();

            nameView.setText(displayString);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is no longer bound to an item, so the tap does nothing.
            if (position != RecyclerView.NO_POSITION) {
                // The row is disabled first, so further taps on it cannot start a second
                // connection.
                setViewTreeEnabled(rowView, false);
                LinkParameters linkParameters = recentList.getConnection(position);
                connectTo(linkParameters);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo cmi) {
            // Instead of filling the supplied context menu, which stays empty, this shows a
            // PopupMenu anchored on the row.
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.menu_contextual_connection_list,
                    popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Kept on the activity because the edit result arrives later, in handleEditResult.
            selectedIndex = getAdapterPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) {
                return true;
            }

            if (menuItem.getItemId() == R.id.connectListDeleteConnection) {
                recentList.removeConnection(selectedIndex);
                adapter.notifyItemRemoved(selectedIndex);
                selectedIndex = -1;
            } else if (menuItem.getItemId() == R.id.connectListEditConnection) {
                // The edit screen gets the current entry, and its result comes back to
                // handleEditResult.
                LinkParameters linkParameters = recentList.getConnection(selectedIndex);
                Intent listIntent = new Intent(ConnectListActivity.this,
                        EditConnectionActivity.class);
                listIntent.putExtra("com.ixtefen.fernhillscada.CONNECT_PARAMS", linkParameters);
                editLauncher.launch(listIntent);
            }
            return true;
        }
    }

    /**
     * Reads rows straight from recentList by position and keeps no copy, so every change to the
     * list must be followed by a notify call.
     */
    class ConnectionAdapter extends RecyclerView.Adapter {
        @Override
        public ConnectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                      int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rv_connection_row, parent, false);
            return new ConnectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            ConnectionViewHolder connectionHolder = (ConnectionViewHolder) holder;
            connectionHolder.bindParameters(recentList.getConnection(position));
        }

        @Override
        public int getItemCount() {
            if (recentList == null) {
                return 0;
            }
            return recentList.getCount();
        }
    }

    /**
     * Row chosen from the popup, or -1 after a delete; saved in onSaveInstanceState.
     */
    private int selectedIndex;

    /**
     * Opens the edit screen with no parameters extra, so it starts empty with save disabled; the
     * result goes to handleAddResult.
     */
    public void launchAddConnection() {
        Intent listIntent = new Intent(this, EditConnectionActivity.class);
        addLauncher.launch(listIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ConnectListActivity", "onCreate()");
        // A recreated activity takes back the row whose edit screen may still return a result.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("com.ixtefen.fernhillscada.SELECTED_INDEX");
        }
        // When the engine is not ready, verifyNativeEngine has already started the error screen
        // and finished this activity, so nothing else is set up.
        if (FHApplication.verifyNativeEngine(this)) {
            File recentFile = getFilesDir();
            recentList = new RecentConnectionList(recentFile);
            setContentView(R.layout.activity_connect_list);

            Button addConnectionButton = findViewById(R.id.connectListAddConnectionButton);
            addConnectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchAddConnection();
                }
            });

            RecyclerView recyclerView = findViewById(R.id.rvRecentConnections);

            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new ConnectionAdapter();

            recyclerView.setAdapter(adapter);

            // Runs after the adapter is set; a non-null result connects at once and finishes the
            // activity.
            LinkParameters linkParameters = getDefaultLinkParameters();
            if (linkParameters != null) {
                connectTo(linkParameters);
            } else {
                registerResultLaunchers();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.ixtefen.fernhillscada.SELECTED_INDEX", selectedIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.optionsSettings) {
            openSettings();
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

    @Override
    public void onRestart() {
        super.onRestart();

        Log.d("ConnectListActivity", "onRestart()");
        File recentFile = getFilesDir();
        // Rebuilds the list dropped in onStop by reading the files directory again; the adapter
        // reads through this field, so it sees the new object.
        recentList = new RecentConnectionList(recentFile);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("ConnectListActivity", "onStop()");
        recentList = null;
    }
}
