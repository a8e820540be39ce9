package com.ixtefen.fernhillscada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Starts the activity that the launcher intent names, as the launcher would. */
    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The texts that a screen shows, in view order. */
    static String screenText(android.view.View view) {
        if (view instanceof android.widget.TextView)
            return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                text.append(screenText(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith(event + " "));
    }

    @Test
    public void startWithoutEngineShowsLinkError() throws Exception {
        Activity start = launch(launcherIntent());
        assertEquals(ConnectListActivity.class, start.getClass());
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LinkErrorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logged("fh_load_library_failed"));
        Activity shown = launch(next);
        System.out.println("First screen:\n" + screenText(shown.findViewById(android.R.id.content)));
    }
}
