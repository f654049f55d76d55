/*
 * Stand-in for Google Play services' Api.zzb: the client of one API that a GoogleApiClient holds.
 * The sign-in files import it by its binary name, so it is a top-level type of that name.
 */
package com.google.android.gms.common.api;

public interface Api$zzb {
}
