/*
 * Implements GoogleSignInApi by forwarding each call to a static helper on zze, passing the
 * client's Context where the helper takes one. getSignInIntent and silentSignIn also need the
 * GoogleSignInOptions. They get them from the client's zzd instance, which is fetched with the key
 * Auth.zzdyf. The other methods pass only the client and context, or only the intent.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class zzc implements GoogleSignInApi {
    private static GoogleSignInOptions getSignInOptions(GoogleApiClient googleApiClient) {
        // The cast to zzd throws ClassCastException if the object returned for Auth.zzdyf is of
        // another type. getSignInIntent and silentSignIn both depend on this cast succeeding.
        return ((zzd) googleApiClient.zza(Auth.zzdyf)).zzaam();
    }

    @Override
    public final Intent getSignInIntent(GoogleApiClient googleApiClient) {
        return zze.zza(googleApiClient.getContext(), getSignInOptions(googleApiClient));
    }

    @Override
    public final GoogleSignInResult getSignInResultFromIntent(Intent intent) {
        return zze.getSignInResultFromIntent(intent);
    }

    @Override
    public final PendingResult<Status> revokeAccess(GoogleApiClient googleApiClient) {
        // revokeAccess and signOut pass the same arguments and differ only in calling zze.zzb
        // versus zze.zza.
        return zze.zzb(googleApiClient, googleApiClient.getContext());
    }

    @Override
    public final PendingResult<Status> signOut(GoogleApiClient googleApiClient) {
        return zze.zza(googleApiClient, googleApiClient.getContext());
    }

    @Override
    public final OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient googleApiClient) {
        return zze.zza(googleApiClient, googleApiClient.getContext(), getSignInOptions(googleApiClient));
    }
}
