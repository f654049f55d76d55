/*
 * Stand-in for Google Play services' callback through which the sign-in service (zzt) answers the
 * call zzh: the failed Status it gets becomes zzh's result.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class zzi {
    private final zzh call;

    zzi(zzh call) {
        this.call = call;
    }

    void zza(Status status) {
        call.fail(status);
    }
}
