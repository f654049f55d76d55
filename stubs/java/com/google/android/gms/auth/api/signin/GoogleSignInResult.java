/*
 * Stand-in for Google Play services' GoogleSignInResult. No account is ever signed in here (the
 * callers only pass null), so it keeps only the status.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final Status status;

    public GoogleSignInResult(Object account, Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
