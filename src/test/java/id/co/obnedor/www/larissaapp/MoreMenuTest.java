/*
 * Opens each row of the main screen's more menu and checks the screen it starts and its request
 * code. For the web pages it checks how the WebView and the error text switch on a load and on a
 * failure. The branch map tests wait for markers built from the server's branch table and check
 * that the camera frames them. openFromMoreMenu is the shared path: refresh the toolbar, open the
 * menu, tap a row and return what was started for result.
 */
package id.co.obnedor.www.larissaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.home.AppHelper;
import id.co.obnedor.www.larissaapp._more.CabangMaps;

/** The "more" menu, About, Terms, Privacy and the branch map. */
public class MoreMenuTest extends AppTest {

    /** Opens the more menu on the main screen and taps one of its rows. */
    ShadowActivity.IntentForResult openFromMoreMenu(MainActivity main, int row) {
        // Rebuilds the toolbar and runs pending main-thread work so the more icon exists before it
        // is clicked. Each click is also followed by idling, so the menu and then the started
        // screen are in place.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ibv_icon_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void moreMenuRowsOpenTheirScreens() throws Exception {
        MainActivity main = launch(new Intent());
        // Each pair is a row id and the request code its screen must be started with.
        int[][] rows = {{R.id.view_more_cabanglarissa, 3941}, {R.id.view_more_syaratketentuan, 3211},
                {R.id.view_more_kebijakanprivasi, 3289}, {R.id.view_more_tentanglarissa, 1701}};
        Class<?>[] screens = {CabangMaps.class, SyaratDanKetentuan.class, KebijakanPrivasi.class, AboutLarissa.class};
        for (int i = 0; i < rows.length; i++) {
            ShadowActivity.IntentForResult started = openFromMoreMenu(main, rows[i][0]);
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(rows[i][1], started.requestCode);
            // The menu closes after a tap, so its rows are no longer in the view tree.
            assertEquals(null, main.findViewById(rows[i][0]));
        }
    }

    @Test
    public void aboutTermsAndPrivacyLoadTheirPagesOrShowTheError() throws Exception {
        MainActivity main = launch(new Intent());
        int[] rows = {R.id.view_more_tentanglarissa, R.id.view_more_syaratketentuan, R.id.view_more_kebijakanprivasi};
        String[] urls = {AppHelper.getAboutUrl(), AppHelper.getTermsUrl(), AppHelper.getPrivacyPolicyUrl()};
        String[] titles = {"Tentang Serenia", "Syarat & Ketentuan", "Kebijakan Privasi"};
        for (int i = 0; i < rows.length; i++) {
            Intent intent = openFromMoreMenu(main, rows[i]).intent;
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals(titles[i], ((androidx.appcompat.app.AppCompatActivity) page).getSupportActionBar().getTitle());
            WebView web = webView(page.getWindow().getDecorView());
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            WebViewClient client = shadowOf(web).getWebViewClient();
            // A normal load, start then finish, leaves the page visible and the error text hidden.
            client.onPageStarted(web, urls[i], null);
            client.onPageFinished(web, urls[i]);
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.txtErrorWeb).getVisibility());
            // An error reported between start and finish must hide the page and show the error
            // text once the load finishes.
            client.onPageStarted(web, urls[i], null);
            client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", urls[i]);
            client.onPageFinished(web, urls[i]);
            assertEquals(View.GONE, web.getVisibility());
            assertEquals(View.VISIBLE, page.findViewById(R.id.txtErrorWeb).getVisibility());
        }
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null when there
     * is none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void branchMapShowsOneMarkerPerBranchWithTheCameraFitted() throws Exception {
        MainActivity main = launch(new Intent());
        Intent intent = openFromMoreMenu(main, R.id.view_more_cabanglarissa).intent;
        CabangMaps maps = Robolectric.buildActivity(CabangMaps.class, intent).setup().get();
        // The map and its markers are filled asynchronously, so the test waits for all three.
        waitFor(() -> maps.map != null && maps.map.markers.size() == 3);
        GoogleMap map = maps.map;
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) {
            titles.add(marker.getTitle());
        }
        assertEquals(List.of("Cabang Yogyakarta", "Cabang Sleman", "Cabang Solo"), titles);
        // The camera target is the midpoint of the outermost branches. Latitude is (-7.782889 +
        // -7.566667) / 2 = -7.674778 and longitude is (110.355421 + 110.816667) / 2 = 110.586044,
        // each within 1e-6.
        assertEquals((-7.782889 + -7.566667) / 2, map.cameraTarget.latitude, 1e-6);
        assertEquals((110.355421 + 110.816667) / 2, map.cameraTarget.longitude, 1e-6);
        // Zoom is capped at 16, and fitting the bounds must land strictly between 5 and 16.
        assertEquals(16.0f, map.maxZoom, 0);
        assertTrue(map.cameraZoom > 5 && map.cameraZoom < 16);
        // The progress dialog must have been created and then dismissed once loading ends.
        assertTrue(maps.pDialog != null && !maps.pDialog.isShowing());
    }

    @Test
    public void branchWithoutCoordinatesGetsNoMarker() throws Exception {
        // A fourth branch with empty latitude and longitude must be skipped, leaving three
        // markers.
        server.table("lokasi_cabang").add(new JSONObject().put("kode_cabang", "04").put("nm_cb", "Cabang Klaten")
                .put("lati", "").put("longi", ""));
        launch(new Intent());
        CabangMaps maps = Robolectric.buildActivity(CabangMaps.class).setup().get();
        waitFor(() -> maps.pDialog != null && !maps.pDialog.isShowing());
        assertEquals(3, maps.map.markers.size());
    }
}
