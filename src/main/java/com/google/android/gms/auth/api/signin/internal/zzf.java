/*
 * Pending call that produces a GoogleSignInResult, built from a GoogleApiClient, a zzy and the
 * options to use. When run, it casts the API client to zzd. It then hands the stored options, plus
 * a new zzg callback that holds this object, to the zza method of the zzajj() object.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api$zzb;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzf extends zzl<GoogleSignInResult> {
    final zzy zzecv;
    final GoogleSignInOptions zzecw;

    zzf(GoogleApiClient googleApiClient, zzy store, GoogleSignInOptions googleSignInOptions) {
        super(googleApiClient);
        this.zzecv = store;
        this.zzecw = googleSignInOptions;
    }

    protected final void zza(Api$zzb apiClient) throws RemoteException {
        ((zzd) apiClient).zzajj().zza(new zzg(this), this.zzecw);
    }

    protected final Result zzb(Status status) {
        // A failed call still yields a GoogleSignInResult, with a null account and the failing
        // status.
        return new GoogleSignInResult(null, status);
    }
}
