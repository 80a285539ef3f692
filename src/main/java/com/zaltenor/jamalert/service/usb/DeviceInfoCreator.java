package com.zaltenor.jamalert.service.usb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kept as a separate class so DeviceInfo.CREATOR can refer to it; the framework finds the creator
 * through that static field.
 */
final class DeviceInfoCreator implements Parcelable.Creator {
    /**
     * @param in   The Parcel in which the object should be read.
     * @return new DeviceInfo
     */
    @Override
    public Object createFromParcel(final Parcel in) {
        // Delegates to the Parcel constructor so the field order lives in one place.
        return new DeviceInfo(in);
    }

    /**
     * @param size   The size of the array you must create.
     * @return an array of DeviceInfo of the requested size.
     */
    @Override
    public Object[] newArray(final int size) {
         // Must return a DeviceInfo array, not Object, so the framework can store the results as
         // typed elements.
         return new DeviceInfo[size];
    }
}
