/*
 * Stand-in for Google Play services' Auth: only the key under which a GoogleApiClient holds its
 * sign-in client (zzd).
 */
package com.google.android.gms.auth.api;

public final class Auth {
    public static final Object zzdyf = new Object();
}
