/*
 * Wraps a native argument object. The constructor allocates it and keeps its handle, and each
 * setter passes one startup argument (diagnostic mode, locale, start view, time zone) to it.
 * finalize frees the object when the wrapper is collected, and getHandle exposes the raw handle
 * for other native calls.
 */
package com.ixtefen.fernhillscada;

import android.content.SharedPreferences;

public class AppCommandArguments {
    private final long handle;

    public long getHandle() {
        return handle;
    }

    public AppCommandArguments() {
        super();
        handle = nativeNew();
    }

    public void setDiagnosticModeFromPrefs(SharedPreferences appPrefs) {
        // A missing preference key reads as false, so diagnostic mode stays off unless it was
        // explicitly enabled.
        boolean enableDiagnosticModeArg = appPrefs.getBoolean("enable_diagnostic_mode",
                false);
        nativeSetDiagnosticMode(handle, enableDiagnosticModeArg);
    }

    public void setLocale(String localeArg) {
        nativeSetLocale(handle, localeArg);
    }

    public void setStartView(String startViewArg) {
        nativeSetStartView(handle, startViewArg);
    }

    public void setTimeZone(String timezoneArg) {
        nativeSetTimeZone(handle, timezoneArg);
    }

    private native long nativeNew();

    private native void nativeFree(long handle);

    private native void nativeSetDiagnosticMode(long handle, boolean diagnosticMode);

    private native void nativeSetLocale(long handle, String locale);

    private native void nativeSetStartView(long handle, String startView);

    private native void nativeSetTimeZone(long handle, String timezone);

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFree(handle);
    }
}
