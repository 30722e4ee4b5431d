/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): PlacePicker. The picker screen belongs to the Play services app; its result
 * names a listed place by its id in the extra EXTRA_PLACE_ID.
 */
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_PLACE_ID = "place_id";

    public static Place getPlace(Intent intent, Context context) {
        // Looks the id up only among the listed places; an id that is missing or not listed leaves
        // the buffer empty, so get(0) throws.
        return Places.GeoDataApi.getPlaceById(null, intent.getStringExtra(EXTRA_PLACE_ID)).await(0, null).get(0);
    }

    public static class IntentBuilder {

        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (bounds != null)
                intent.putExtra("latitude", bounds.southwest.latitude).putExtra("longitude", bounds.southwest.longitude);
            return intent;
        }
    }
}
