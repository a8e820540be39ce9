// Stand-in for the native library loader: loads the named library from java.library.path.
package nativeloader;

import android.content.Context;

public final class NativeLoader {
    public static void loadLibrary(Context context, String name) {
        System.loadLibrary(name);
    }
}
