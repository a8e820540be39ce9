/*
 * Loads the native library once at process start and decides whether the native engine is usable;
 * activities call verifyNativeEngine before any native work. The engine counts as ready only when
 * the library loads and the timer count it reports is positive. On failure, the calling activity
 * logs a Firebase Analytics event naming the failing stage, opens the link error screen and
 * finishes.
 */
package com.ixtefen.fernhillscada;

import nativeloader.NativeLoader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FHApplication extends Application {

    private static boolean libraryLoaded;
    public static boolean engineReady;
    public static int timerCount;

    public static boolean verifyNativeEngine(Activity act) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(act);

        if (!engineReady) {
            Bundle bundle = new Bundle();

            firebaseAnalytics.logEvent(getErrorEventName(), bundle);

            Intent errorIntent = new Intent(act, LinkErrorActivity.class);
            act.startActivity(errorIntent);
            act.finish();
            return false;
        }

        return true;
    }

    private static String getErrorEventName() {
        // Separates a library that loaded but is not ready from one that failed to load at all.
        if (libraryLoaded)
            return "fh_native_link_error";
        return "fh_load_library_failed";
    }

    private int readTimerCount() {
        try {
            // A missing native symbol throws UnsatisfiedLinkError here; -1 then keeps engineReady
            // false.
            return getTimerCount();
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    private boolean loadNativeLibrary() {
        try {
            NativeLoader.loadLibrary(getApplicationContext(), "FernhillSCADA");
        } catch (UnsatisfiedLinkError ule) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        libraryLoaded = loadNativeLibrary();
        if (libraryLoaded) {
            timerCount = readTimerCount();
            if (timerCount > 0)
                engineReady = true;
        }
    }

    private static native int getTimerCount();
}
