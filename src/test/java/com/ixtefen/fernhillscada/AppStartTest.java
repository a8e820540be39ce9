/*
 * Robolectric tests of what the launcher entry opens, plus helpers that the other test classes
 * import statically. A test first writes connections with store, then launch drives the activity
 * that launcherIntent names, and rows or screenText read back what the screen shows. The
 * link-error test clears the static FHApplication.engineReady flag, which every later launch in
 * the same process would also see, so it sets the flag back in a finally block.
 */
package com.ixtefen.fernhillscada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Starts the activity that an intent names, as the system would. */
    static Activity launch(Intent intent) throws Exception {
        // The intent must name an explicit component, or getComponent() gives null and this
        // throws; asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so callers get a
        // screen that is already showing.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager gives the intent for the activity that the manifest marks as the
        // launcher entry, so tests start wherever a user would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Stores a connection as the edit form and the list screen do. */
    static LinkParameters store(String name, String server, String user, String password) {
        // The list keeps its entries in the files directory, which is how a screen launched later,
        // and any new RecentConnectionList over that directory, sees this entry.
        RecentConnectionList list = new RecentConnectionList(RuntimeEnvironment.getApplication().getFilesDir());
        LinkParameters params = new LinkParameters(list, name, server, user, password);
        list.addConnection(params);
        return params;
    }

    /** The texts that a screen shows, in view order. */
    static String screenText(View view) {
        // Text views, buttons and edit fields included, end the walk with their own text; views
        // that are neither text nor group add nothing.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** The connect list's rows, laid out as the screen shows them. */
    static List<String> rows(Activity activity) {
        RecyclerView view = activity.findViewById(R.id.rvRecentConnections);
        // Measuring and laying out at a fixed 480 by 4000 makes the RecyclerView bind a holder for
        // each row; without it, or with rows past 4000 pixels, findViewHolderForAdapterPosition
        // gives null and the loop below throws.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getItemCount(); i++)
            rows.add(((TextView) view.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.rowName)).getText().toString());
        return rows;
    }

    static boolean logged(String event) {
        // Only messages Robolectric captured under this log tag count, and the space after the
        // event name keeps an event from matching a longer name that begins with it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith(event + " "));
    }

    @Test
    public void startShowsStoredConnections() throws Exception {
        store("Boiler house", "plc1", "op", "secret");
        store("", "plc2.local", "op", "");
        Activity start = launch(launcherIntent());
        assertEquals(ConnectListActivity.class, start.getClass());
        assertFalse(start.isFinishing());
        // The connection stored last shows first, and the one with an empty name is shown by its
        // server.
        assertEquals(List.of("plc2.local", "Boiler house"), rows(start));
        // Prints the screen's text to standard output; nothing here is asserted.
        System.out.println("First screen:\n" + screenText(start.findViewById(android.R.id.content)));
    }

    @Test
    public void unusableEngineShowsLinkError() throws Exception {
        FHApplication.engineReady = false;
        try {
            Activity start = launch(launcherIntent());
            // The launcher screen finishes itself after starting the error screen, whose recorded
            // intent is then launched to check its text.
            assertTrue(start.isFinishing());
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals(LinkErrorActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(logged("fh_native_link_error"));
            assertTrue(screenText(launch(next).findViewById(android.R.id.content)).contains("could not be started"));
        } finally {
            FHApplication.engineReady = true;
        }
    }
}
