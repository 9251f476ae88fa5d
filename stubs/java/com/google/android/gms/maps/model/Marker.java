package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' Marker: a point with a title on the map. */
public final class Marker {

    final LatLng position;
    final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
