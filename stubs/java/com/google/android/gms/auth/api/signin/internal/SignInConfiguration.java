/*
 * Stand-in for Google Play services' SignInConfiguration, as zzw builds it from a parcel: the
 * string of field id 2 and the options of field id 5.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInConfiguration {
    final String str;
    final GoogleSignInOptions googleSignInOptions;

    public SignInConfiguration(String str, GoogleSignInOptions googleSignInOptions) {
        this.str = str;
        this.googleSignInOptions = googleSignInOptions;
    }
}
