/*
 * Drives the main screen through its entry paths under Robolectric: a product link routed by the
 * manifest, a forced update from remote config, the location permission prompt, the double-back
 * exit, a payment result and the sensor service lifecycle. Each test launches the screen through
 * the shared helpers of AppTest, mostly offline. It then reads what was started, shown or finished
 * from Robolectric's shadows.
 */
package id.co.obnedor.www.larissaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import id.co.obnedor.www.larissaapp._services.SensorService;

public class MainScreenTest extends AppTest {

    /** Opens the app from a product link, as Android would by the manifest's intent filter. */
    public Intent openLink(String id) throws Exception {
        // Registers the same token on the server and in the session, so requests made during
        // launch carry a token the server knows.
        server.tokens.add("token-link");
        session.putString("API_TOKEN_JWT", "token-link");
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://shop.beauty-clinic.example/produkdetail/" + id));
        // Fails before any launch if the manifest stops routing this URL to MainActivity.
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity main = launch(link);
        // Waits until a dialog has been shown and then dismissed, which marks the lookup as
        // finished; only after that can the product screen have been started.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        Intent next;
        // Drains every activity started so far, since others may come before the product screen.
        // Returns null when none targets it, which is how an unknown id like 9999 is detected.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith("ProdukDetail")) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void productLinkOpensThatProduct() throws Exception {
        // Id 1002 resolves to the product named below. Its id and name travel as extras, and the
        // detail screen built from that intent must show the name.
        Intent detail = openLink("1002");
        assertEquals(id.co.obnedor.www.larissaapp._shopping.ProdukDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("id_barang"));
        assertEquals("Sunscreen SPF 50", detail.getStringExtra("nama"));
        id.co.obnedor.www.larissaapp._shopping.ProdukDetail screen =
                Robolectric.buildActivity(id.co.obnedor.www.larissaapp._shopping.ProdukDetail.class, detail).setup().get();
        assertTrue(texts(screen).contains("Sunscreen SPF 50"));
        assertNull(openLink("9999"));
    }

    @Test
    public void forcedUpdateDialogCannotBeDismissedAndOpensTheStore() throws Exception {
        online(false);
        Map<String, Object> config = new HashMap<>();
        config.put("paksa_update_permintaan", true);
        config.put("paksa_update_versi", "2.0");
        config.put("paksa_update_url", "https://store.example/app");
        // Clearing the shared instance before and after the test keeps these defaults from
        // reaching other tests.
        FirebaseRemoteConfig.instance = null;
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        MainActivity main = launch(new Intent());
        AlertDialog dialog = null;
        // Picks the dialog that is still showing and carries the update title, since other dialogs
        // may have been shown during launch.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && texts(shown.getWindow().getDecorView()).contains("New version available")) {
                dialog = (AlertDialog) shown;
            }
        }
        // A full back key press, down then up, must leave the dialog open, so the update cannot be
        // skipped.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        // Skips activities started earlier during launch until the ACTION_VIEW intent for the
        // store is found.
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app", store.getDataString());
        FirebaseRemoteConfig.instance = null;
    }

    @Test
    public void deniedLocationOffersSettings() throws Exception {
        online(false);
        MainActivity main = launch(new Intent());
        // Launch asks for the location permission with request code 34, and the denial is fed back
        // with that same code.
        assertEquals(34, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial message, with its Settings action, is expected only after the 500 ms advance.
        advance(500);
        assertTrue(texts(main).contains("Permission was denied, but is needed for functionality"));
        assertTrue(texts(main).contains("Settings"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        online(false);
        MainActivity main = launch(new Intent());
        // The first press only shows the toast. The next press comes 2100 ms later, outside the
        // two-second window, so it starts a new window instead of exiting. The third press comes
        // 1000 ms after that, inside the window, and finishes the screen.
        main.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        advance(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        advance(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void paymentResultShowsTheSummary() throws Exception {
        online(false);
        MainActivity main = launch(new Intent());
        // pending set to ya is expected to show as PENDING in the summary.
        Intent result = new Intent().putExtra("status", "ok").putExtra("waktu", "2026-12-15 10:30:00")
                .putExtra("no_faktur", "INV-001").putExtra("telp", "+6281234567899").putExtra("penerima", "Dewi")
                .putExtra("total", "Rp 150.000").putExtra("pending", "ya");
        // Delivered with request code 1299 and RESULT_OK. Idling the main looper lets the summary
        // render before its texts are read.
        main.onActivityResult(1299, RESULT_OK, result);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.contains("INV-001"));
        assertTrue(shown.contains("Dewi"));
        assertTrue(shown.contains("PENDING"));
        // The floating button closes the summary, so the invoice number disappears.
        main.findViewById(R.id.fab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(texts(main).contains("INV-001"));
    }

    @Test
    public void sensorServiceStartsOnceAndStopsWithTheScreen() throws Exception {
        online(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen starts its splash for a result, and answering with code 117 is what starts
        // SensorService.
        Intent splash = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(splash, 117, new Intent());
        Intent started = shadowOf(RuntimeEnvironmentHolder.app()).getNextStartedService();
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
        main.destroy();
        assertEquals(SensorService.class.getName(),
                shadowOf(RuntimeEnvironmentHolder.app()).getNextStoppedService().getComponent().getClassName());

        // Once the service is reported as already running, a second screen must not start it
        // again. The splash intent is reused to answer the new screen's request.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(again.get()).receiveResult(splash, 117, new Intent());
        assertNull(shadowOf(RuntimeEnvironmentHolder.app()).getNextStartedService());
    }

    /**
     * Gives access to the Robolectric application, whose shadow records the services started and
     * stopped anywhere in the app.
     */
    static class RuntimeEnvironmentHolder {
        static android.app.Application app() {
            return org.robolectric.RuntimeEnvironment.getApplication();
        }
    }
}
