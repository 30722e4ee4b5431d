/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): GooglePlayServicesNotAvailableException.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
