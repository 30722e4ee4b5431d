/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): LatLngBounds, the area a place search prefers.
 */
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Skips the real constructor's south-of-north check.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
