/*
 * Stand-in for Google Play services' GoogleApiClient: it holds a Context and the API clients it
 * was built with, each under its key (e.g. the sign-in client zzd under Auth.zzdyf).
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.Map;

public class GoogleApiClient {
    private final Context context;
    private final Map<Object, Api$zzb> clients;

    public GoogleApiClient(Context context, Map<Object, Api$zzb> clients) {
        this.context = context;
        this.clients = clients;
    }

    public Context getContext() {
        return context;
    }

    public Api$zzb zza(Object key) {
        return clients.get(key);
    }
}
