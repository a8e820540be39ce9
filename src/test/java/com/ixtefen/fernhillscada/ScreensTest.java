/*
 * Tests for the settings, about and help screens, each reached through another screen's options
 * menu: fromMenu clicks the item through the Robolectric shadow and launches the intent the click
 * recorded.
 */
package com.ixtefen.fernhillscada;

import static com.ixtefen.fernhillscada.AppStartTest.launch;
import static com.ixtefen.fernhillscada.AppStartTest.launcherIntent;
import static com.ixtefen.fernhillscada.AppStartTest.screenText;
import static com.ixtefen.fernhillscada.AppStartTest.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Chooses a menu item and opens the screen that it starts. */
    private static Activity fromMenu(Activity activity, int item) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        return launch(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsOfferFiveRecentConnectionsWhenAutoConnectIsOn() throws Exception {
        // Six connections are stored, so the newest, Plant 5, ends up on top of the list.
        String[] saved = new String[6];
        for (int i = 0; i < 6; i++)
            saved[i] = store("Plant " + i, "plc" + i, "op", "pw").saveToString();
        Activity settings = fromMenu(launch(launcherIntent()), R.id.optionsSettings);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreference autoConnect = fragment.findPreference("enable_auto_connect");
        ListPreference connection = fragment.findPreference("automatic_connection");
        // The connection choice is disabled while auto-connect is off.
        assertFalse(connection.isEnabled());
        // Only the five newest, Plant 5 down to Plant 1, are offered, leaving out Plant 0; each
        // value is that connection's saveToString text.
        assertArrayEquals(new String[] {"Plant 5", "Plant 4", "Plant 3", "Plant 2", "Plant 1"}, connection.getEntries());
        assertArrayEquals(new String[] {saved[5], saved[4], saved[3], saved[2], saved[1]}, connection.getEntryValues());
        // Turning the switch on enables the choice and saves the switch to the default
        // preferences.
        autoConnect.performClick();
        assertTrue(connection.isEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_auto_connect", false));
        // A recreated settings screen must rebuild the same choices and keep them enabled from the
        // saved switch.
        AppCompatActivity recreated = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        ListPreference restored = ((PreferenceFragmentCompat) recreated.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("automatic_connection");
        assertArrayEquals(connection.getEntryValues(), restored.getEntryValues());
        assertTrue(restored.isEnabled());
        // The home button finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsBuildAndEngine() throws Exception {
        String about = screenText(fromMenu(launch(launcherIntent()), R.id.optionsAbout)
                .findViewById(android.R.id.content));
        // Checks only that these fixed build and engine strings appear somewhere in the screen
        // text.
        assertTrue(about, about.contains("53880") && about.contains("stand-in 1.0") && about.contains("2026"));
    }

    @Test
    public void helpShowsEachScreensPage() throws Exception {
        Activity list = launch(launcherIntent());
        // Each help screen shows the page for the screen that opened it, taken from that screen's
        // string resource.
        assertEquals(list.getString(R.string.connect_help), helpPage(fromMenu(list, R.id.optionsHelp)));
        list.findViewById(R.id.connectListAddConnectionButton).performClick();
        Activity form = launch(shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals(list.getString(R.string.edit_connection_help), helpPage(fromMenu(form, R.id.optionsHelp)));
    }

    private static String helpPage(Activity help) {
        WebView view = help.findViewById(R.id.webViewHelp);
        // Reads the data of the last loadDataWithBaseURL call; if none was made this throws.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
