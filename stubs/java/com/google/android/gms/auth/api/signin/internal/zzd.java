/*
 * Stand-in for Google Play services' sign-in client: the Api$zzb a GoogleApiClient holds under
 * Auth.zzdyf. It keeps the options it was built with and hands out the sign-in service (zzt).
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api$zzb;

public class zzd implements Api$zzb {
    private final GoogleSignInOptions googleSignInOptions;
    private final zzt service = new zzt();

    public zzd(GoogleSignInOptions googleSignInOptions) {
        this.googleSignInOptions = googleSignInOptions;
    }

    GoogleSignInOptions zzaam() {
        return googleSignInOptions;
    }

    zzt zzajj() {
        return service;
    }
}
