/*
 * Stand-in for Google Play services' local store of the signed-in account, which zze hands to a
 * silent sign-in (zzf). No account is ever signed in here, so it holds nothing.
 */
package com.google.android.gms.auth.api.signin.internal;

final class zzy {
}
