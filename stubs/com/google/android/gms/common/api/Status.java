/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): Status of a result.
 */
package com.google.android.gms.common.api;

public class Status {

    private final boolean success;

    /**
     * Holds only this flag, with no status code.
     */
    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return success ? "SUCCESS" : "ERROR";
    }
}
