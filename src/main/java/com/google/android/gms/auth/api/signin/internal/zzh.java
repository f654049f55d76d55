/*
 * Pending call whose result is a plain Status. Unlike zzf it stores no options: it reads them from
 * the zzd client through zzaam() and passes them with a zzi callback to zzajj().zzb.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api$zzb;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzh extends zzl<Status> {
    zzh(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    protected final void zza(Api$zzb apiClient) throws RemoteException {
        zzd signInClient = (zzd) apiClient;
        signInClient.zzajj().zzb(new zzi(this), signInClient.zzaam());
    }

    protected final Result zzb(Status status) {
        // A Status is itself a Result, so a failure status is returned unchanged as the outcome.
        return status;
    }
}
