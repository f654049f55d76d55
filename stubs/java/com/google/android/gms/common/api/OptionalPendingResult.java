/*
 * Stand-in for Google Play services' OptionalPendingResult: a PendingResult whose result may
 * already be there (in these stand-ins it always is).
 */
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {
}
