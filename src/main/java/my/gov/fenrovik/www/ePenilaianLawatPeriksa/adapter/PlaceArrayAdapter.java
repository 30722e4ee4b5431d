/*
 * Feeds an autocomplete field with place predictions. The filter's worker thread calls
 * getPredictions with the typed text; that method blocks on the Places query and copies each
 * prediction into a PlaceAutocomplete. publishResults then swaps the new list in on the UI thread.
 * getCount and getItem read only mResultList, so the ArrayAdapter's own list is never used. The
 * constructor's bounds and filter apply to every query, and the client is checked again on each
 * query.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions for the place search: the Places API's predictions for the typed text, asked for
 * through the client handed in by setGoogleApiClient. Without a connected client there are none.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> implements Filterable {

    private static final String TAG = "PlaceArrayAdapter";
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;
    /**
     * publishResults replaces this list whole and never changes it in place, so the UI thread
     * never sees a list the worker is still filling.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<PlaceAutocomplete>();

    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        ArrayList<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            Log.d(TAG, "Google API client is not connected.");
            return resultList;
        }
        // await blocks for up to 60 seconds, so this must not run on the UI thread;
        // performFiltering calls it on the filter's own thread.
        AutocompletePredictionBuffer predictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);
        if (!predictions.getStatus().isSuccess()) {
            Log.d(TAG, "Prediction query failed: " + predictions.getStatus().toString());
            // The buffer is released on both paths, and the loop copies the id and text out first
            // because the buffer's data is unusable after release.
            predictions.release();
            return resultList;
        }
        for (AutocompletePrediction prediction : predictions)
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
        predictions.release();
        return resultList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint yields zero results, which publishResults treats as none
                // found.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> resultList = getPredictions(constraint);
                    results.values = resultList;
                    results.count = resultList.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    // With no results, the previous mResultList stays in place but the view is
                    // told its data is invalid.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text in each row, and the text field takes it when a row is
            // picked.
            return description.toString();
        }
    }
}
