/*
 * Hosts a preferences screen. The activity loads the recent-connection list from the app's files
 * directory and, on first creation only, inserts a SettingsFragment built with that list. When the
 * activity is recreated, the fragment manager restores the fragment through its no-argument
 * constructor, and onCreatePreferences then reloads the list itself. The fragment fills the
 * "automatic_connection" list with up to five recent connections, using names as labels and
 * saveToString output as stored values. That list is enabled only while the "enable_auto_connect"
 * switch is on.
 */
package com.ixtefen.fernhillscada;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.io.File;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    private RecentConnectionList recentConnections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_settings );
        File filesDir = getFilesDir();
        recentConnections = new RecentConnectionList( filesDir );
        // On recreation the fragment manager already restores the existing fragment, so adding one
        // again would replace it needlessly.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment( recentConnections );
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, fragment )
                .commit();
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Makes the action bar's up arrow behave exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

        private SwitchPreference autoConnectSwitch;
        private ListPreference automaticConnectionPref;
        private RecentConnectionList recentConnections;

        public SettingsFragment( RecentConnectionList list ) {
            recentConnections = list;

        }

        /** Used by the fragment manager when it restores the fragment; the list is read again. */
        public SettingsFragment() {
        }

        private boolean onAutoConnectChanged( Preference pref, Object newValue ) {
            // A SwitchPreference delivers its new state as a Boolean.
            boolean autoConnectChecked = (Boolean)newValue;
            automaticConnectionPref.setEnabled( autoConnectChecked );
            // Returning true accepts the change, so the switch's new value is persisted.
            return true;
        }

        private void populateConnectionList() {
            int nConnections = recentConnections.getCount();
            // Only the first five connections are offered; with 8 saved connections, indices 0 to
            // 4 are listed.
            final int MaxListLength = 5;
            if (nConnections > MaxListLength) {
                nConnections = MaxListLength;
            }
            String entries[] = new String[nConnections];
            String entryValues[] = new String[nConnections];
            for( int i=0; i<nConnections; ++i ) {
                LinkParameters p = recentConnections.getConnection(i);
                entries[i] = p.getConnectionName();
                // The stored value is the whole serialized connection, so the chosen preference
                // carries all its parameters rather than just an index.
                entryValues[i] = p.saveToString();
            }
            automaticConnectionPref.setEntries( entries );
            automaticConnectionPref.setEntryValues( entryValues );
        }

        @Override
        public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
            setPreferencesFromResource( R.xml.root_preferences, rootKey );
            autoConnectSwitch = findPreference( "enable_auto_connect" );
            automaticConnectionPref = findPreference( "automatic_connection" );
            // The change listener fires only on later toggles, so the enabled state must be synced
            // here from the persisted switch value.
            automaticConnectionPref.setEnabled( autoConnectSwitch.isChecked() );
            // The field is null when the fragment was restored through the no-argument
            // constructor.
            if (recentConnections == null) {
                recentConnections = new RecentConnectionList( requireContext().getFilesDir() );
            }
            populateConnectionList();
            autoConnectSwitch.setOnPreferenceChangeListener( this::onAutoConnectChanged );
        }
    }
}
