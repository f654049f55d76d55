/*
 * Stand-in for Google Play services' sign-in helper that zzc delegates to. Sign-in does not happen
 * here: the intent only carries the options, a result read from any intent has no account and a
 * failed Status, and the calls run through zzf, zzh and zzj against the stand-in service (zzt).
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

final class zze {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_OPTIONS = "options";

    static Intent zza(Context context, GoogleSignInOptions googleSignInOptions) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_OPTIONS, googleSignInOptions);
    }

    static GoogleSignInResult getSignInResultFromIntent(Intent intent) {
        return new GoogleSignInResult(null, new Status(zzt.SIGN_IN_REQUIRED));
    }

    // sign out
    static PendingResult<Status> zza(GoogleApiClient googleApiClient, Context context) {
        return new zzh(googleApiClient).run();
    }

    // revoke access
    static PendingResult<Status> zzb(GoogleApiClient googleApiClient, Context context) {
        return new zzj(googleApiClient).run();
    }

    // silent sign-in
    static OptionalPendingResult<GoogleSignInResult> zza(GoogleApiClient googleApiClient, Context context, GoogleSignInOptions googleSignInOptions) {
        return new zzf(googleApiClient, new zzy(), googleSignInOptions).run();
    }
}
