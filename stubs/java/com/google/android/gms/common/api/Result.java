/*
 * Stand-in for Google Play services' Result: what a pending call ends with. Sign-in is a service
 * that is not rebuilt here; this is only the type the sign-in files return.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
