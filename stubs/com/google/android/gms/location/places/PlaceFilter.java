/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): PlaceFilter; the stand-in does not filter.
 */
package com.google.android.gms.location.places;

public class PlaceFilter {
}
