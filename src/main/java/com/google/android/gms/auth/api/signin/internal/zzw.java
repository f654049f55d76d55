/*
 * Rebuilds a SignInConfiguration from a Parcel in the safe-parcel layout. It first reads the end
 * position of the object, then walks one field header at a time until the parcel position reaches
 * that end. Field 2 is kept as the consumer package name, field 5 as GoogleSignInOptions, and any
 * other id goes to zzb.zzb. newArray supplies typed arrays for the Parcelable framework.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.internal.safeparcel.zzb;

public final class zzw implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Both fields start null, so a parcel that omits either one still builds a configuration;
        // a repeated field id overwrites the earlier value.
        GoogleSignInOptions googleSignInOptions = null;
        int end = zzb.zzd(parcel);
        String consumerPkgName = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                case 2:
                    consumerPkgName = zzb.zzq(parcel, header);
                    break;
                case 5:
                    googleSignInOptions = zzb.zza(parcel, header, GoogleSignInOptions.CREATOR);
                    break;
                default:
                    zzb.zzb(parcel, header);
                    break;
            }
        }
        // zzaf is called with the end position after the loop and before construction, so the
        // configuration is built only if it returns normally.
        zzb.zzaf(parcel, end);
        return new SignInConfiguration(consumerPkgName, googleSignInOptions);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInConfiguration[size];
    }
}
