package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps' SupportMapFragment (the real renderer needs Google Play services and
 * map tiles from Google's servers): a fragment whose view draws the markers where the camera puts
 * them, on a plain background. getMapAsync answers on the main thread with its GoogleMap.
 */
public class SupportMapFragment extends Fragment {

    GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), getMap());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(getMap()));
    }

    GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    static class MapView extends View {
        final GoogleMap map;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            map.view = this;
            setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        }

        /**
         * Unlike Google Maps, which renders map tiles and shows a marker's title only in its info
         * window, this stub draws each marker as a red dot on a flat background, with its title
         * always written beside it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.cameraZoom);
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
            for (Marker marker : map.markers) {
                float x = (float) (getWidth() / 2.0 + (GoogleMap.x(marker.getPosition()) - GoogleMap.x(map.cameraTarget)) * world);
                float y = (float) (getHeight() / 2.0 + (GoogleMap.y(marker.getPosition()) - GoogleMap.y(map.cameraTarget)) * world);
                paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                canvas.drawCircle(x, y, 6 * getResources().getDisplayMetrics().density, paint);
                if (marker.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), x + 8 * getResources().getDisplayMetrics().density, y, paint);
                }
            }
        }
    }
}
