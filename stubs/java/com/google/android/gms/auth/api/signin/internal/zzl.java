/*
 * Stand-in for Google Play services' pending sign-in call, which zzf, zzh and zzj extend. run()
 * hands the call at once to the sign-in client the GoogleApiClient holds under Auth.zzdyf, and the
 * service answers through a callback before run() returns, so the result is always already there
 * (hence an OptionalPendingResult).
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api$zzb;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

abstract class zzl<R extends Result> extends OptionalPendingResult<R> {
    private final GoogleApiClient googleApiClient;
    private R result;

    zzl(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    protected abstract void zza(Api$zzb apiClient) throws RemoteException;

    protected abstract Result zzb(Status status);

    final zzl<R> run() {
        try {
            zza(googleApiClient.zza(Auth.zzdyf));
        } catch (RemoteException e) {
            throw new IllegalStateException(e); // the stand-in service never throws it
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    final void fail(Status status) {
        result = (R) zzb(status);
    }

    @Override
    public final R await() {
        return result;
    }
}
