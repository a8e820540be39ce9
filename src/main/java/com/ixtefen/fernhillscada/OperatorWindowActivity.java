/*
 * Hosts a native operator-window app inside a full-screen OpenGL surface and forwards Android
 * lifecycle, window and back-button events to it through a native handle. onCreate creates and
 * initialises the native app, then adds an OperatorWindowSurface. Once that surface's GL surface
 * exists, its renderer calls back so that the connection described by the launching intent starts
 * on the UI thread. The @Keep methods close the window, copy text, run a single timeout timer,
 * bind the current text editor and pass server link events. appHandle is shared by all of these
 * and is set to 0 after onDestroy deletes the native app.
 */
package com.ixtefen.fernhillscada;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.ConfigurationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class OperatorWindowActivity extends AppCompatActivity {

    /**
     * Created only when initialiseApp succeeds; it draws the app and receives touch and key input.
     */
    private OperatorWindowSurface surface;
    private AppCommandArguments commandArguments;
    /**
     * Native app handle from newApp in onCreate, passed to every native call; reset to 0 in
     * onDestroy after deleteApp so later callbacks can tell the app is gone.
     */
    private long appHandle;
    /**
     * Main-thread handler that runs the timeout timer.
     */
    private Handler handler;
    /**
     * Posted by appStartTimer; when it runs it reports the timeout to the native app only while
     * timer is non-null, so a timer already cleared by appStopTimer does nothing.
     */
    private class ProcessTimeoutRunnable implements Runnable {
        int delayMillis;

        ProcessTimeoutRunnable( int delayMillis ) {
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            if( timer != null ) {
                Log.d( "OperatorWindowActivity", "Timer expired" );
                processAppTimeout( appHandle );
            }
        }
    }

    /**
     * The one pending timeout: appStartTimer removes the previous one before posting, so at most
     * one is queued. It is not cleared when it fires.
     */
    private ProcessTimeoutRunnable timer;

    /**
     * True when the next back press at the root of the navigation stack should show the exit hint
     * instead of closing.
     */
    private boolean exitArmed;
    /**
     * Set from native server link events; while true, back starts a disconnection instead of
     * navigating.
     */
    private boolean serverLinkActive;
    /**
     * Whether the last showSoftInput call reported success; hideKeyboard only hides when this is
     * true.
     */
    private boolean softInputShown;

    /**
     * Opens the connection list with NO_AUTO_CONNECT set to true, then finishes this activity.
     */
    private void returnToConnectList() {
        Intent homepageIntent = new Intent( this, ConnectListActivity.class );
        homepageIntent.putExtra( "com.ixtefen.fernhillscada.NO_AUTO_CONNECT", true );
        startActivity( homepageIntent );
        finish();
    }

    /**
     * handler and exitArmed are set only when verifyNativeEngine returns true. Otherwise handler
     * stays null and exitArmed stays false.
     */
    public OperatorWindowActivity() {
        if( FHApplication.verifyNativeEngine( this ) ) {
            handler = new Handler(Looper.getMainLooper());
            exitArmed = true;
            serverLinkActive = false;
        }
    }

    void setWindowSize( int width, int height ) {
        // Zero means there is no native app (before onCreate or after onDestroy), so the resize is
        // only logged.
        if( appHandle == 0 ) {
            Log.d("OperatorWindowActivity", "setWindowSize() called with mAppHandle == 0"  );
        } else {
            Log.d("OperatorWindowActivity", String.format( "resizeWindow mAppHandle %d, width %d, height %d", appHandle, width, height ) );
            // The four insets are always passed as zero.
            resizeWindow( appHandle, width, height, 0, 0, 0, 0 );
        }
    }

    /**
     * Called from the renderer's onSurfaceChanged on the GL thread; the resize is posted so that
     * resizeWindow runs on the UI thread.
     */
    void requestResize( int width, int height ) {
        Log.d("OperatorWindowActivity", "requestResize" );
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                setWindowSize( width, height );
            }
        } );
    }

    private void enableFullscreen() {
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
    }

    private void showKeyboard( InputMethodManager inputMethodManager ) {
        // From Android 13 (API 33) the request passes no flags, while earlier versions use
        // SHOW_FORCED. The result is kept so that hideKeyboard knows whether to act.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            softInputShown = inputMethodManager.showSoftInput( surface, 0 );
        else
            softInputShown = inputMethodManager.showSoftInput( surface, InputMethodManager.SHOW_FORCED );
    }

    /**
     * Starts the connection given by the launching intent's LinkParameters, with demoLink false.
     */
    private void connectFromIntent() {
        Intent intent = getIntent();
        LinkParameters linkParameters = LinkParameters.fromIntent( intent );
        startConnection( appHandle, linkParameters.getHandle(), false );
    }

    /**
     * Called by the renderer after nativeGLInit in onSurfaceCreated, so the connection only starts
     * once GL is initialised; the work is moved to the UI thread.
     */
    void onRenderingThreadReady() {
        Log.d("OperatorWindowActivity", "renderingThreadReady"  );
        runOnUiThread( new Runnable() {
            public void run() {
                connectFromIntent();
            }
        } );
    }

    @Override
    public void onBackPressed() {
        // Order matters: an active link is disconnected first, then the native navigation stack
        // goes back a level, and the exit hint applies only at its root. Example at the root with
        // exitArmed true: the first press shows the toast, a second press within 3 seconds closes
        // the activity, and a press after 3 seconds shows the toast again.
        if (serverLinkActive) {
            startDisconnection(appHandle);
        } else if (navigationStackGoBack(appHandle)) {
            // arm exit on the next back press
            exitArmed = true;
        } else if (exitArmed) {
            Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
            exitArmed = false;
            // re-arm exit after a period of time
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitArmed = true;
                }
            }, 3000);  // 3 seconds
        } else {
            // close the OperatorWindowActivity
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources systemResources = Resources.getSystem();
        DisplayMetrics displayMetrics = systemResources.getDisplayMetrics();
        // Density in steps of 40 dpi with integer division: 480 dpi gives 12 and 420 dpi gives 10.
        int screenDensity = (displayMetrics.densityDpi / 40);

        TimeZone tz = TimeZone.getDefault();
        Locale locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        File filesDir = getFilesDir();
        File cacheDir = getCacheDir();

        // Gathers the time zone ID, locale, optional start view from the intent and diagnostic
        // mode from default preferences, then passes its native handle to initialiseApp.
        commandArguments = new AppCommandArguments();
        commandArguments.setTimeZone( tz.getID() );
        commandArguments.setLocale( locale.toString() );
        String startView = getIntent().getStringExtra( "com.ixtefen.fernhillscada.START_VIEW" );
        commandArguments.setStartView( startView );
        commandArguments.setDiagnosticModeFromPrefs( PreferenceManager.getDefaultSharedPreferences( this ) );
        appHandle = OperatorWindowActivity.newApp();
        Log.d( "OperatorWindowActivity", String.format( "initialiseApp mAppHandle %d, screenDensity %d", appHandle, screenDensity ) );
        boolean result = initialiseApp( appHandle, screenDensity, commandArguments.getHandle(),
                filesDir.toString(), cacheDir.toString() );
        // On failure the reason is logged to Firebase Analytics as an fh_fatal_error event and the
        // fatal error screen is shown; no surface is created.
        if( !result ) {
            String reason = getInitialiseAppFailReason( appHandle );

            // log an event to firebase Analytics
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this );
            Bundle bundle = new Bundle();
            bundle.putString("failReason", reason );
            firebaseAnalytics.logEvent( "fh_fatal_error", bundle );

            FatalErrorActivity.showFatalError( this, reason );
        } else {
            // Android requires window features to be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            enableFullscreen();

            // Create a FrameLayout and set it as the root view for the Activity
            FrameLayout frameLayout = new FrameLayout(this);

            // Create an instance of OperatorWindowSurface and add it to the FrameLayout
            surface = new OperatorWindowSurface(this);
            frameLayout.addView(surface);
            // Set the FrameLayout as the root view for the Activity
            setContentView(frameLayout);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending timeout first so processAppTimeout cannot run against the native app
        // after it is deleted.
        appStopTimer();

        // Shuts the native app down before freeing it. Clearing appHandle afterwards makes later
        // posted server link events and resizes skip their native calls.
        shutdownAndroidApp( appHandle );
        Log.d( "OperatorWindowActivity", String.format( "deleteApp mAppHandle %d", appHandle ) );
        OperatorWindowActivity.deleteApp( appHandle );
        appHandle = 0;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops native drawing on the GL thread while paused; onResume turns it back on.
        surface.pauseRenderer();

        hideKeyboard();

        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the native app it is restarting after onStop called stopApp.
        restartApp( appHandle );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hide the keyboard if it is still up
        hideKeyboard();

        surface.resumeRenderer();
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        // The native navigation stack was saved as bytes by onSaveInstanceState under this key; a
        // missing entry leaves the stack as it was created.
        byte[] state = savedInstanceState.getByteArray( "navigationStackState" );
        if( state != null )
            setNavigationStackState( appHandle, state );
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        byte[] state = getNavigationStackState( appHandle );
        outState.putByteArray( "navigationStackState", state );
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        hideKeyboard();

        // Paired with restartApp in onRestart.
        stopApp( appHandle );

        super.onStop();
    }

    @Keep
    private void appCloseOperatorWindow() {
        Log.d( "OperatorWindowActivity", "appCloseOperatorWindow()" );
        returnToConnectList();
    }

    @Keep
    private void appCopyTextToClipboard( String text ) {
        // Puts text on the system clipboard as a plain-text clip labelled Text.
        ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData clip = ClipData.newPlainText( "Text", text );
        clipboard.setPrimaryClip( clip );
    }

    @Keep
    private void appStartTimer( int delayMillis ) {
        // Removes any pending timer before posting the new one, so only the latest delay is
        // active.
        if( timer != null ) {
            handler.removeCallbacks( timer );
            timer = null;
        }
        timer = new ProcessTimeoutRunnable( delayMillis );
        handler.postDelayed( timer, delayMillis );
    }

    @Keep
    private void appStopTimer() {
        if( timer != null ) {
            handler.removeCallbacks( timer );
            timer = null;
        }
    }

    /**
     * Binds the new editor to the surface, which sets the input type. It then restarts input so
     * that the keyboard picks up that type through onCreateInputConnection.
     */
    @Keep
    private void appTextEditorActivated( FHTextEditorView textView ) {
        Log.d( "OperatorWindowActivity", String.format( "appTextEditorActivated(newView %s)", textView ) );
        surface.setCurrentTextView( textView );

        moveDialogToTopOfSafeArea( appHandle );

        // tell the input manager the input type may have changed for the new textView
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
        inputMethodManager.restartInput( surface );

        // The keyboard is only asked to show when it is not already recorded as shown.
        if( !softInputShown ) {
            showKeyboard( inputMethodManager );
            Log.d( "OperatorWindowActivity", String.format( "showSoftInput returns %s", softInputShown ) );
        }
    }

    @Keep
    private void appTextEditorDeactivated() {
        Log.d( "OperatorWindowActivity", "appTextEditorDeactivated()" );

        // Clears the surface's editor directly; the input type set for it stays until the next
        // setCurrentTextView.
        surface.textView = null;
        hideKeyboard();
    }

    @Keep
    private void onServerLinkProcessHostEvents( boolean hasLink ) {
        // The link flag and the native processing are both run on the UI thread. Once appHandle is
        // 0 the flag is still updated, but the native call is skipped.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                serverLinkActive = hasLink;
                if( appHandle != 0 ) {
                    processServerLinkHostEvents( appHandle );
                }
            }
        } );
    }

    private void hideKeyboard() {
        // Does nothing unless showSoftInput last succeeded. Afterwards the flag is false, so the
        // next editor activation shows the keyboard again.
        if( softInputShown ) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
            inputMethodManager.hideSoftInputFromWindow( surface.getWindowToken(), 0 );
            softInputShown = false;
        }
    }

    public long getAppHandle() {
        return appHandle;
    }

    public native String getInitialiseAppFailReason( long appHandle );
    static public native long newApp();
    public native boolean initialiseApp( long appHandle, int screenDensity, long nativeArguments, String filesDir, String cacheDir );
    public native void startConnection( long appHandle, long linkHandle, boolean demoLink );
    public native void processServerLinkHostEvents( long appHandle );
    public native void processAppTimeout( long appHandle );

    public native void moveDialogToTopOfSafeArea( long appHandle );

    public native void restartApp( long appHandle );
    public native void stopApp( long appHandle );
    public native void shutdownAndroidApp( long appHandle );
    static public native void deleteApp( long appHandle );

    public native void resizeWindow( long appHandle, int width, int height, int leftInset, int topInset, int rightInset, int bottomInset );
    private native void startDisconnection( long appHandle );
    private native byte[] getNavigationStackState( long appHandle );
    private native void setNavigationStackState( long appHandle, byte[] state );

    private native boolean navigationStackGoBack( long appHandle );
}
