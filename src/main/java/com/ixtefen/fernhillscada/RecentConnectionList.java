/*
 * Java wrapper around a native list of recent connections, addressed by a handle and an index. The
 * constructor loads the current list file when it exists. When it does not, the constructor tries
 * the older pair of files and deletes them once they load. Each accessor passes the handle, and
 * where needed a LinkParameters handle, to the native side, and finalize frees the native list.
 */
package com.ixtefen.fernhillscada;

import java.io.File;

public class RecentConnectionList {
    // native list handle
    private long handle;

    RecentConnectionList(File filesDirectory) {
        File recentConnectionsFile = new File(filesDirectory, "RecentConnections.fhbin");
        // When RecentConnections.fhbin exists it is loaded by directory path. Otherwise the older
        // pair of files is tried, and if that returns 0, nativeLoad runs anyway.
        if (recentConnectionsFile.exists()) {
            handle = nativeLoad(filesDirectory.getPath());
        }
        else {
            File secureFieldKeyFile = new File(filesDirectory, "SecureFieldKey.fhdat");
            File previousConnectionsFile = new File(filesDirectory, "PreviousConnections.fhdat");
            handle = nativeLoadOldAndroidList(secureFieldKeyFile.getPath(), previousConnectionsFile.getPath());
            if (handle != 0) {
                // the old list was loaded, delete the old files
                previousConnectionsFile.delete();
                secureFieldKeyFile.delete();
            }
            else {
                handle = nativeLoad(filesDirectory.getPath());
            }
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (handle != 0)
            nativeFree(handle);
    }

    boolean addConnection(LinkParameters linkParameters) {
        return nativeAddConnection(handle, linkParameters.getHandle());
    }

    LinkParameters getConnection(int index) {
        // Wraps the native parameters for the entry at index in a new LinkParameters.
        long nativeParametersHandle = nativeGetLinkParameters(handle, index);
        return new LinkParameters(nativeParametersHandle);
    }

    int getCount() {
        return nativeGetCount(handle);
    }

    long getHandle() {
        return handle;
    }

    void removeConnection(int index) {
        nativeRemoveConnection(handle, index);
    }

    void updateConnection(int index, LinkParameters linkParameters) {
        nativeUpdateConnection(handle, index, linkParameters.getHandle());
    }

    // returns a non-zero handle if the old list was loaded
    private native long nativeLoadOldAndroidList(String secureFieldKeyPath, String previousConnectionsPath);

    private native long nativeLoad(String filesDirectory);

    private native boolean nativeAddConnection(long handle, long nativeParameterHandle);
    private native int nativeGetCount(long handle);
    private native long nativeGetLinkParameters(long handle, int index);
    private native void nativeRemoveConnection(long handle, int index);
    private native void nativeUpdateConnection(long handle, int index, long nativeParameterHandle);

    private native void nativeFree(long handle);
}
