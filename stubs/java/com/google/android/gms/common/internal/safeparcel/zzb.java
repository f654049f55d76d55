/*
 * Stand-in for Google Play services' safe-parcel reader, with its own simple format: an object is
 * an int header followed by its fields, and each field is an int header followed by its data. A
 * header is id | size << 16: the low 16 bits hold the field id (ignored for the object header),
 * the high 16 bits the byte length of what follows it (of all the fields, for the object header).
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class zzb {
    // Reads the object header; returns the offset where the object's fields end.
    public static int zzd(Parcel parcel) {
        int header = parcel.readInt();
        return parcel.dataPosition() + (header >>> 16);
    }

    public static String zzq(Parcel parcel, int header) {
        int end = parcel.dataPosition() + (header >>> 16);
        String value = parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T zza(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int end = parcel.dataPosition() + (header >>> 16);
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    // Skips a field.
    public static void zzb(Parcel parcel, int header) {
        parcel.setDataPosition(parcel.dataPosition() + (header >>> 16));
    }

    public static void zzaf(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }
}
