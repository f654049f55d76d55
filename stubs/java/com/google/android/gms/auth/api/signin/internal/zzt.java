/*
 * Stand-in for Google Play services' sign-in service, which is not rebuilt here. No account is
 * ever signed in, so each call answers at once, through its callback, with a failed Status
 * (SIGN_IN_REQUIRED).
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

final class zzt {
    static final int SIGN_IN_REQUIRED = 4;

    // silent sign-in (zzf)
    void zza(zzg callback, GoogleSignInOptions googleSignInOptions) {
        callback.zza(new Status(SIGN_IN_REQUIRED));
    }

    // sign out (zzh)
    void zzb(zzi callback, GoogleSignInOptions googleSignInOptions) {
        callback.zza(new Status(SIGN_IN_REQUIRED));
    }

    // revoke access (zzj)
    void zzc(zzk callback, GoogleSignInOptions googleSignInOptions) {
        callback.zza(new Status(SIGN_IN_REQUIRED));
    }
}
