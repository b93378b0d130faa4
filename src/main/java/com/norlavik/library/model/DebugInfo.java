/*
 * An empty Parcelable passed across processes: writeToParcel writes nothing and the creator reads
 * nothing, so each instance arrives as a fresh object with no state.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Debug information of the service, sent with CLIENT_GET_DEBUGINFO.
 */
public class DebugInfo implements Parcelable {

    public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo>() {
        @Override
        public DebugInfo createFromParcel(Parcel in) {
            return new DebugInfo();
        }

        @Override
        public DebugInfo[] newArray(int size) {
            return new DebugInfo[size];
        }
    };

    public DebugInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must also be read back, in the same order, in createFromParcel, which
     * currently consumes no bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
