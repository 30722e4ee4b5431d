/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): ResultCallback.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
