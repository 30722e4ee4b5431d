/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): PlaceLikelihood.
 */
package com.google.android.gms.location.places;

public class PlaceLikelihood {

    private final Place place;
    private final float likelihood;

    public PlaceLikelihood(Place place, float likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public Place getPlace() {
        return place;
    }

    public float getLikelihood() {
        return likelihood;
    }
}
