/*
 * Tests for the stored connection list and its screens: adding, editing, deleting, clearing the
 * form, taking over the older file format, and starting a connection by tap or automatically. The
 * list opens the edit form for a result, so openForm launches the recorded intent, and save clicks
 * Save and hands the form's result code and intent back to the list with receiveResult, as the
 * system would on return. RecentConnectionList keeps its entries in the files directory, so a new
 * instance over that directory shows what reached disk.
 */
package com.ixtefen.fernhillscada;

import static com.ixtefen.fernhillscada.AppStartTest.launch;
import static com.ixtefen.fernhillscada.AppStartTest.launcherIntent;
import static com.ixtefen.fernhillscada.AppStartTest.rows;
import static com.ixtefen.fernhillscada.AppStartTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    private static EditText field(Activity form, int id) {
        return form.findViewById(id);
    }

    /** Opens the form that the list starts for a result. */
    private static Activity openForm(Activity list) throws Exception {
        // Each call takes one recorded request off the shadow's queue, so call it once per form.
        return launch(shadowOf(list).getNextStartedActivityForResult().intent);
    }

    /** Saves the form and hands its result back to the list. */
    private static void save(Activity list, Activity form) {
        form.findViewById(R.id.addConnectionSave).performClick();
        assertTrue(form.isFinishing());
        ShadowActivity shadow = shadowOf(form);
        // receiveResult matches the form's intent to the list's pending request and calls the
        // list's onActivityResult with the form's result.
        shadowOf(list).receiveResult(form.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void rowMenu(Activity list, int row, int item) {
        RecyclerView rows = list.findViewById(R.id.rvRecentConnections);
        // The child index is the row as laid out from the top; the long click shows a PopupMenu,
        // whose click listener is then called directly with the chosen item.
        rows.getChildAt(row).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void addPutsTheNewConnectionOnTop() throws Exception {
        store("Old", "plc1", "op", "");
        Activity list = launch(launcherIntent());
        list.findViewById(R.id.connectListAddConnectionButton).performClick();
        Activity form = openForm(list);
        // Save stays disabled on the empty form and, as the next two lines show, while the server
        // holds a space.
        assertFalse(form.findViewById(R.id.addConnectionSave).isEnabled());
        field(form, R.id.addConnectionServer).setText("plc 2");
        assertFalse(form.findViewById(R.id.addConnectionSave).isEnabled());
        field(form, R.id.addConnectionName).setText("Pumps");
        field(form, R.id.addConnectionServer).setText("plc2");
        field(form, R.id.addConnectionPass).setText("pw");
        save(list, form);
        // The new entry goes above the one already stored.
        assertEquals(List.of("Pumps", "Old"), rows(list));
        // A fresh list over the same directory confirms the entry was written to disk, newest at
        // index 0.
        assertEquals("Pumps", new RecentConnectionList(files).getConnection(0).getConnectionName());
    }

    @Test
    public void editShowsTheStoredValuesAndReplacesTheRow() throws Exception {
        store("First", "plc1", "op", "one");
        store("Second", "plc2", "eng", "two");
        Activity list = launch(launcherIntent());
        // Row 0 is Second, the connection stored last.
        rowMenu(list, 0, R.id.connectListEditConnection);
        Activity form = openForm(list);
        assertEquals("Second", field(form, R.id.addConnectionName).getText().toString());
        assertEquals("plc2", field(form, R.id.addConnectionServer).getText().toString());
        assertEquals("eng", field(form, R.id.addConnectionUser).getText().toString());
        assertEquals("two", field(form, R.id.addConnectionPass).getText().toString());
        field(form, R.id.addConnectionName).setText("Renamed");
        save(list, form);
        assertEquals(List.of("Renamed", "First"), rows(list));
    }

    @Test
    public void anEditReachingARecreatedListReplacesTheChosenRow() throws Exception {
        store("First", "plc1", "op", "");
        store("Second", "plc2", "op", "");
        ActivityController<ConnectListActivity> controller =
                Robolectric.buildActivity(ConnectListActivity.class, launcherIntent()).setup();
        // Row 1 here is First, the older entry.
        rowMenu(controller.get(), 1, R.id.connectListEditConnection);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        Activity form = launch(started.intent);
        field(form, R.id.addConnectionName).setText("Renamed");
        // The form saves now, but its result is delivered only after recreate(), so the list that
        // receives it is a new instance that must still know which row was chosen.
        form.findViewById(R.id.addConnectionSave).performClick();
        controller.recreate();
        // callOnActivityResult uses the original request code, as the system would after
        // recreation.
        shadowOf(controller.get()).callOnActivityResult(started.requestCode,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Renamed stays in position 1 rather than moving to the top, so an edit replaces the
        // chosen row in place.
        assertEquals(List.of("Second", "Renamed"), rows(controller.get()));
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        store("First", "plc1", "op", "");
        store("Second", "plc2", "op", "");
        Activity list = launch(launcherIntent());
        rowMenu(list, 1, R.id.connectListDeleteConnection);
        assertEquals(List.of("Second"), rows(list));
        // Deleting also rewrites the stored list, as a fresh list over the directory holds one
        // entry.
        assertEquals(1, new RecentConnectionList(files).getCount());
    }

    @Test
    public void clearEmptiesTheForm() throws Exception {
        store("First", "plc1", "op", "pw");
        Activity list = launch(launcherIntent());
        rowMenu(list, 0, R.id.connectListEditConnection);
        Activity form = openForm(list);
        shadowOf(form).clickMenuItem(R.id.optionsClear);
        for (int id : new int[] {R.id.addConnectionName, R.id.addConnectionServer,
                R.id.addConnectionUser, R.id.addConnectionPass})
            assertEquals("", field(form, id).getText().toString());
        assertFalse(form.findViewById(R.id.addConnectionSave).isEnabled());
    }

    @Test
    public void theListLastsWithItsPasswords() {
        store("First", "plc1", "op", "pw1");
        store("Second", "plc2", "op", "pw2");
        RecentConnectionList reloaded = new RecentConnectionList(files);
        assertEquals(2, reloaded.getCount());
        assertEquals("Second", reloaded.getConnection(0).getConnectionName());
        // The password of First, now at index 1, is read back through the reloaded list.
        assertEquals("pw1", reloaded.getConnection(1).getPassword(reloaded));
    }

    @Test
    public void theOldListIsTakenOverOnce() throws Exception {
        File key = new File(files, "SecureFieldKey.fhdat");
        File old = new File(files, "PreviousConnections.fhdat");
        Files.write(key.toPath(), new byte[] {1, 2, 3});
        // "pw" enciphered with the old key: 'p' ^ 1, 'w' ^ 2, as hex.
        Files.writeString(old.toPath(), "Plant;Server=plc9;User=op;Pass=7175\nSpare;Server=plc8;User=;Pass=\n");
        Activity list = launch(launcherIntent());
        // The old entries appear in file order, and Spare's empty user and password are accepted.
        assertEquals(List.of("Plant", "Spare"), rows(list));
        // Both old files are removed after the takeover, so a later start does not import them
        // again.
        assertFalse(key.exists() || old.exists());
        RecentConnectionList reloaded = new RecentConnectionList(files);
        assertEquals("pw", reloaded.getConnection(0).getPassword(reloaded));
    }

    @Test
    public void tappingARowConnects() throws Exception {
        LinkParameters stored = store("Plant", "plc1", "op", "pw");
        Activity list = launch(launcherIntent());
        ((RecyclerView) list.findViewById(R.id.rvRecentConnections)).getChildAt(0).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(OperatorWindowActivity.class.getName(), started.getComponent().getClassName());
        // The started window's intent carries the same parameters, compared as saveToString text
        // after LinkParameters.fromIntent.
        assertEquals(stored.saveToString(), LinkParameters.fromIntent(started).saveToString());
        assertTrue(list.isFinishing());
    }

    @Test
    public void automaticConnectionAtStart() throws Exception {
        LinkParameters stored = store("Plant", "plc1", "op", "pw");
        // Auto-connect needs both the switch and the chosen connection, stored as its saveToString
        // text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_auto_connect", true)
                .putString("automatic_connection", stored.saveToString()).commit();
        Activity start = launch(launcherIntent());
        Intent started = shadowOf(start).getNextStartedActivity();
        assertEquals(OperatorWindowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(stored.saveToString(), LinkParameters.fromIntent(started).saveToString());
        assertTrue(start.isFinishing());

        // The NO_AUTO_CONNECT extra keeps the list open despite the same preferences.
        Activity list = launch(launcherIntent().putExtra("com.ixtefen.fernhillscada.NO_AUTO_CONNECT", true));
        assertFalse(list.isFinishing());
        assertEquals(List.of("Plant"), rows(list));
    }

    @Test
    public void theSameServerAndUserReplaceTheirEntry() {
        RecentConnectionList list = new RecentConnectionList(files);
        // A and B share server plc1 but differ in user, op against eng, so both are added and
        // addConnection returns true.
        assertTrue(list.addConnection(new LinkParameters(list, "A", "plc1", "op", "1")));
        assertTrue(list.addConnection(new LinkParameters(list, "B", "plc1", "eng", "2")));
        // Server plc1 with user op matches A, so addConnection returns false and replaces A
        // instead of adding; the count stays 2.
        assertFalse(list.addConnection(new LinkParameters(list, "", "plc1", "op", "3")));
        assertEquals(2, list.getCount());
        LinkParameters top = list.getConnection(0);
        // The replacement moves to the top, and with an empty name it is shown by its server.
        assertEquals("plc1", top.getDisplayString());
        assertEquals("3", top.getPassword(list));
    }

    @Test
    public void linkParametersCrossAParcel() {
        RecentConnectionList list = new RecentConnectionList(files);
        // The password holds ';' and '=', the separators of the old line format, and its plain
        // form must not appear in the saved text.
        LinkParameters params = new LinkParameters(list, "Plant", "plc1", "op", "p;w=");
        assertFalse(params.saveToString().contains("p;w="));
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Reading must start from position 0, where writeToParcel began.
        parcel.setDataPosition(0);
        LinkParameters copy = LinkParameters.CREATOR.createFromParcel(parcel);
        assertEquals(params.saveToString(), copy.saveToString());
        assertEquals("op", copy.getUserName());
        // The copy gives the original password back through the same list.
        assertEquals("p;w=", copy.getPassword(list));
    }
}
