package com.google.android.gms.location;

import android.app.Activity;

/** Stand-in for Google Play services' LocationServices: the fused provider client over Android's LocationManager. */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
