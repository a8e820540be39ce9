/*
 * Wraps native link parameters addressed by a handle. Instances built from a string, a parcel or
 * form fields allocate their own native object and free it in finalize, while the handle-only
 * constructor wraps an existing object without owning it. Passing an instance through an Intent
 * serializes the native object to one string, and the receiver rebuilds a fresh owned object from
 * it, so each side holds its own copy. Accessors read fields through native getters, and the
 * password getter also needs the recent list's handle.
 */
package com.ixtefen.fernhillscada;

import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class LinkParameters implements Parcelable {
    private final long handle;
    /**
     * True only when this instance allocated the handle; finalize frees it only then, so a wrapped
     * handle is left to its owner.
     */
    private final boolean ownsHandle;

    public static final Creator<LinkParameters> CREATOR = new Creator<LinkParameters>() {
        @Override
        public LinkParameters createFromParcel(Parcel in) {
            return new LinkParameters(in);
        }

        @Override
        public LinkParameters[] newArray(int size) {
            return new LinkParameters[size];
        }
    };

    /**
     * Wraps a handle allocated elsewhere; the owner stays responsible for freeing it.
     */
    LinkParameters(long handle) {
        this.handle = handle;
        this.ownsHandle = false;
    }

    private native long nativeNew();

    private native void nativeFree(long handle);

    protected LinkParameters(Parcel in) {
        handle = nativeNew();
        // Reads the single string written by writeToParcel, so that one string is the whole parcel
        // format.
        nativeLoadFromString(handle, in.readString());
        ownsHandle = true;
    }

    LinkParameters(String linkString) {
        handle = nativeNew();
        nativeLoadFromString(handle, linkString);
        ownsHandle = true;
    }

    LinkParameters(RecentConnectionList list,
                   String linkName,
                   String linkServer,
                   String linkUser,
                   String linkPassword) {
        handle = nativeNew();
        // Copies the form values into the new native object and also passes the recent list's
        // handle alongside the password.
        nativeSetLinkParameters(handle,
                list.getHandle(),
                linkName,
                linkServer,
                linkUser,
                linkPassword);
        ownsHandle = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (ownsHandle)
            nativeFree(handle);
    }

    String saveToString() {
        return nativeSaveToString(handle);
    }

    String getConnectionName() {
        return nativeGetConnectionNameString(handle);
    }

    String getDisplayString() {
        return nativeGetDisplayString(handle);
    }

    String getAddressOrNodeName() {
        return nativeGetIPAddressOrNodeNameString(handle);
    }

    long getHandle() {
        return handle;
    }

    /**
     * The native getter receives the recent list's handle as well as this object's handle.
     */
    String getPassword(RecentConnectionList recentList) {
        return nativeGetPasswordString(handle, recentList.getHandle());
    }

    String getUserName() {
        return nativeGetUserNameString(handle);
    }

    private native String nativeSaveToString(long handle);

    private native void nativeLoadFromString(long handle, String connectString);

    private native void nativeSetLinkParameters(long handle,
                                                long recentList,
                                                String linkName,
                                                String linkServer,
                                                String linkUser,
                                                String linkPassword);

    private native String nativeGetConnectionNameString(long handle);

    private native String nativeGetDisplayString(long handle);

    private native String nativeGetIPAddressOrNodeNameString(long handle);

    private native String nativeGetPasswordString(long handle, long recentList);

    private native String nativeGetUserNameString(long handle);

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nativeSaveToString(handle));
    }

    /**
     * Uses the typed getter from API level TIRAMISU upward and the untyped one below it. It
     * returns null when the intent has no CONNECT_PARAMS extra, as happens for an add request.
     */
    public static LinkParameters fromIntent(Intent intent) {
        LinkParameters linkParameters;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            linkParameters = intent.getParcelableExtra(
                    "com.ixtefen.fernhillscada.CONNECT_PARAMS",
                    LinkParameters.class);
        } else {
            linkParameters = intent.getParcelableExtra(
                    "com.ixtefen.fernhillscada.CONNECT_PARAMS");
        }
        return linkParameters;
    }
}
