package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps' CameraUpdate: fit bounds into a box of pixels less a padding. */
public class CameraUpdate {

    final LatLngBounds bounds;
    final int width, height, padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** Centres the bounds and takes the largest zoom at which they fit (256 px tiles), at most maxZoom. */
    void applyTo(GoogleMap map) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        map.cameraTarget = bounds.getCenter();
        double spanX = GoogleMap.x(ne) - GoogleMap.x(sw), spanY = GoogleMap.y(sw) - GoogleMap.y(ne);
        double density = map.view == null ? 1 : map.view.getResources().getDisplayMetrics().density;
        double zoom = map.maxZoom;
        if (spanX > 0) zoom = Math.min(zoom, Math.log((width - 2.0 * padding) / (256 * density * spanX)) / Math.log(2));
        if (spanY > 0) zoom = Math.min(zoom, Math.log((height - 2.0 * padding) / (256 * density * spanY)) / Math.log(2));
        map.cameraZoom = (float) Math.max(0, zoom);
    }
}
