/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): AutocompletePredictionBuffer.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> {

    public AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        super(items);
    }
}
