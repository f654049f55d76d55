/*
 * Stand-in for Google Play services' SignInConfiguration, as zzw builds it from a parcel: the
 * string of field id 2 and the options of field id 5.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInConfiguration {
    final String consumerPkgName;
    final GoogleSignInOptions googleSignInOptions;

    public SignInConfiguration(String consumerPkgName, GoogleSignInOptions googleSignInOptions) {
        this.consumerPkgName = consumerPkgName;
        this.googleSignInOptions = googleSignInOptions;
    }
}
