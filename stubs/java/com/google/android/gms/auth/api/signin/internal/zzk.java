/*
 * Stand-in for Google Play services' callback through which the sign-in service (zzt) answers the
 * call zzj: the failed Status it gets becomes zzj's result.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class zzk {
    private final zzj call;

    zzk(zzj call) {
        this.call = call;
    }

    void zza(Status status) {
        call.fail(status);
    }
}
