/*
 * Shows branch locations as markers on a Google map. onCreate loads the layout and asks the map
 * fragment for the map, and onMapReady does the rest once the map arrives. It stores the map and
 * shows a loading dialog, then sends a selectMapsCabang request through
 * SecondaryResultArrayFetcher with the session's API token. Each returned entry becomes a marker
 * kept in markers under its branch code, and after each new marker the camera is refitted to every
 * marker so far. The dialog is dismissed at the end of the success callback.
 */
package id.co.obnedor.www.larissaapp._more;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.larissa.network.SecondaryResultArrayFetcher;
import app.order.model.CabangLocation;

import id.co.obnedor.www.larissaapp.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabangMaps extends FragmentActivity implements OnMapReadyCallback {

    public GoogleMap map;
    /**
     * Keyed by kode_cabang, so a repeated code replaces the stored reference while the earlier
     * marker stays on the map and drops out of the camera fit.
     */
    public HashMap<String, Marker> markers = new HashMap<>();
    public androidx.appcompat.app.AlertDialog pDialog;
    public SessionPrefs sessionPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cabang_maps);

        // Supplies the API token sent with the branch request in onMapReady.
        sessionPrefs = new SessionPrefs(getApplicationContext());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // All map work waits for onMapReady, which is called with the map once it is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        this.map = map;

        // Caps the zoom. A single marker gives bounds of zero size that would otherwise zoom the
        // camera right in.
        map.setMaxZoomPreference(16.0f);


        //progress dialog
        pDialog = AppHelper.showLoadingDialog(CabangMaps.this);

        //select lokasi cabang di map
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("funcName", "selectMapsCabang");
        JSONObject jsonParam = AppHelper.buildAndroRequest(mapParams);

        // The request body is the JSON from buildAndroRequest as a string, and the token comes
        // from the session prefs.
        SecondaryResultArrayFetcher fetcher = new SecondaryResultArrayFetcher(jsonParam.toString(), sessionPrefs.getApiToken(),null,null,null,null);
        fetcher.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray response, String status) {
                // Status "112" only triggers a token refresh and "20" draws nothing. Every other
                // status draws the returned entries. The dialog is dismissed in all three cases.
                if (status.equals("112")) {

                    AppHelper.fetchApiToken(sessionPrefs,null,null);

                } else if (!status.equals("20")) {

                    //generate point on map
                    if (response != null) {

                        JSONObject jsonObj;
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                jsonObj = response.getJSONObject(i);

                                CabangLocation ct = new CabangLocation();
                                ct.setKodeCabang(jsonObj.getString("kode_cabang"));
                                ct.setNamaCabang(jsonObj.getString("nm_cb"));
                                ct.setLatitude(jsonObj.getString("lati"));
                                ct.setLongitude(jsonObj.getString("longi"));

                                // A non-numeric lati or longi throws NumberFormatException here,
                                // which the catch below handles.
                                double lat = Double.parseDouble(ct.getLatitude());

                                double longi = Double.parseDouble(ct.getLongitude());

                                String cabang = ct.getNamaCabang();

                                String kode = ct.getKodeCabang();

                                LatLng position = new LatLng(lat, longi);
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.title(cabang);
                                markerOptions.position(position);

                                // addMarker puts the marker on the map, and the returned Marker is
                                // kept so its position can be reused for the bounds.
                                markers.put(kode, map.addMarker(markerOptions));

                                // The bounds are rebuilt from every stored marker after each
                                // addition, so n entries animate the camera n times, each time to
                                // a wider fit.
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                //the include method will calculate the min and max bound.
                                for (Marker m : markers.values()) {
                                    builder.include(m.getPosition());
                                }

                                int width = getResources().getDisplayMetrics().widthPixels;
                                int height = getResources().getDisplayMetrics().heightPixels;
                                // For example, a 1080 px wide screen gives a padding of (int)
                                // 129.6 = 129 px on each side.
                                int padding = (int) (width * 0.12); //offset from edges of the map 12% of screen

                                // The full screen size is passed as the map size, and the bounds
                                // are fitted inside it minus the padding.
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
                                map.animateCamera(cu);
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                                // A malformed entry, or one whose coordinates are not numbers,
                                // gets no marker; the entries after it still do.
                                continue;
                            }

                            try{
                                // Pauses 100 ms after each added marker before handling the next
                                // entry. An entry skipped by continue gets no pause.
                                Thread.sleep(100);
                            } catch (Exception ex){
                            }
                        }

                    }
                }

                // Runs for every status, including the token-refresh case.
                pDialog.dismiss();
            }
        });
    }
}
