/*
 * Stand-in for Google Play services' callback through which the sign-in service (zzt) answers the
 * call zzf: the failed Status it gets becomes zzf's result.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class zzg {
    private final zzf call;

    zzg(zzf call) {
        this.call = call;
    }

    void zza(Status status) {
        call.fail(status);
    }
}
