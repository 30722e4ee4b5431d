/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): AutocompletePrediction.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final Place place;

    public AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /**
     * Ignores matchStyle, where the real one styles the matched text.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return place.getName() + ", " + place.getAddress();
    }
}
