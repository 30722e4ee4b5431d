/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): PendingResult, holding a result that is already computed.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    /**
     * Calls back at once on the calling thread, not later.
     */
    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
