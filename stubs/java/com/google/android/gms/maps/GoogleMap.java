package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap: it keeps the markers added and the camera (target and
 * zoom, within the zoom preference) it is moved to; its SupportMapFragment view draws them.
 * Test hooks: {@link #markers}, {@link #cameraTarget}, {@link #cameraZoom}.
 */
public class GoogleMap {

    public final List<Marker> markers = new ArrayList<>();
    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2f, maxZoom = 21f;
    View view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        if (view != null) view.invalidate();
        return marker;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
        cameraZoom = Math.min(cameraZoom, maxZoom);
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps to its new place at once, with no animation, unlike Google Maps, which
        // moves it over time.
        update.applyTo(this);
        if (view != null) view.invalidate();
    }

    /** Web Mercator position of a point, 0..1 across the world. */
    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
