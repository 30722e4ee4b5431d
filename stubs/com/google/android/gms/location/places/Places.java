/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): Places, answering from the small list of places below. A prediction is a listed
 * place whose name or address holds the typed text; the current place is the listed one nearest
 * to Android's last known location.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Places {

    public static final Object GEO_DATA_API = "Places.GEO_DATA_API";
    public static final Object PLACE_DETECTION_API = "Places.PLACE_DETECTION_API";
    public static final GeoData GeoDataApi = new GeoData();
    public static final PlaceDetection PlaceDetectionApi = new PlaceDetection();

    static final List<Place> PLACES = Arrays.asList(
            new Place("P1", "Jalan Bagan Luar", "Jalan Bagan Luar, 12000 Butterworth", new LatLng(5.4094, 100.3667)),
            new Place("P2", "Jalan Raja Uda", "Jalan Raja Uda, 12300 Butterworth", new LatLng(5.4301, 100.3868)),
            new Place("P3", "Jalan Permatang Pauh", "Jalan Permatang Pauh, 13500 Permatang Pauh", new LatLng(5.4097, 100.4095)),
            new Place("P4", "Jalan Kulim", "Jalan Kulim, 14000 Bukit Mertajam", new LatLng(5.3631, 100.4667)),
            new Place("P5", "Jalan Betek", "Jalan Betek, 14300 Nibong Tebal", new LatLng(5.1659, 100.4773)));

    static Place byId(String id) {
        for (Place place : PLACES)
            if (place.getId().equals(id))
                return place;
        return null;
    }

    public static class GeoData {

        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                      LatLngBounds bounds, AutocompleteFilter filter) {
            List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
            // Matches only the address, lowercased in Locale.US, and ignores bounds and filter; an
            // empty query matches all five places, while the real API asks the servers.
            String text = query.toLowerCase(Locale.US);
            for (Place place : PLACES)
                if (place.getAddress().toString().toLowerCase(Locale.US).contains(text))
                    predictions.add(new AutocompletePrediction(place));
            return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(predictions));
        }

        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> places = new ArrayList<Place>();
            // Ids that are not listed are dropped, so the buffer can be shorter than placeIds.
            for (String id : placeIds)
                if (byId(id) != null)
                    places.add(byId(id));
            return new PendingResult<PlaceBuffer>(new PlaceBuffer(places));
        }
    }

    public static class PlaceDetection {

        public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // Uses the newest last known fix of the enabled providers and never requests a new
            // one; with none, the buffer comes back empty.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime()))
                    location = last;
            }
            List<PlaceLikelihood> likelihoods = new ArrayList<PlaceLikelihood>();
            if (location != null) {
                Place nearest = null;
                float nearestDistance = Float.MAX_VALUE;
                for (Place place : PLACES) {
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            place.getLatLng().latitude, place.getLatLng().longitude, distance);
                    if (distance[0] < nearestDistance) {
                        nearestDistance = distance[0];
                        nearest = place;
                    }
                }
                likelihoods.add(new PlaceLikelihood(nearest, 1f));
            }
            return new PendingResult<PlaceLikelihoodBuffer>(new PlaceLikelihoodBuffer(likelihoods));
        }
    }
}
