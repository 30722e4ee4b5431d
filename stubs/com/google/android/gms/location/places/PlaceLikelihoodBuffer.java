/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): PlaceLikelihoodBuffer.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PlaceLikelihoodBuffer extends DataBuffer<PlaceLikelihood> {

    public PlaceLikelihoodBuffer(List<PlaceLikelihood> items) {
        super(items);
    }
}
