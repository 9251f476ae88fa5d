/*
 * Checks how MainActivity starts and what it shows: the offline splash round trip, filling the
 * session and cart badge for a signed-in member, renewing a token the server never issued, signing
 * out an account the server no longer knows, and switching bottom-navigation tabs. Each test first
 * sets connectivity, sign-in or server rows and only then launches, because MainActivity reads
 * them during startup. The session and cart values are loaded asynchronously, so those checks poll
 * with waitFor instead of asserting right after launch.
 */
package id.co.obnedor.www.larissaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.nikartm.support.ImageBadgeView;

public class StartTest extends AppTest {

    @Test
    public void startsOfflineWithSplashThenHomeTab() throws Exception {
        // When offline, MainActivity starts SplashScr for a result. Robolectric never runs a
        // started activity, so the test builds the splash from that exact intent and plays the
        // round trip by hand.
        online(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SplashScr.class.getName(), splashIntent.getComponent().getClassName());
        SplashScr splash = Robolectric.buildActivity(SplashScr.class, splashIntent).setup().get();
        assertEquals("Version 1.0", AppTest.texts(splash).get(0));
        // After the clock moves 1900 ms, the splash must have finished itself with result code
        // 117.
        advance(1900);
        assertTrue(splash.isFinishing());
        assertEquals(117, shadowOf(splash).getResultCode());
        // Hands the splash's result to MainActivity as Android would. The main looper is then
        // idled so any work posted in response runs before the title and fragment checks.
        shadowOf(main).receiveResult(splashIntent, 117, shadowOf(splash).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Beranda", main.getSupportActionBar().getTitle());
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(5, nav.getMenu().size());
        assertSame(main.homeFragment, main.currentFragment);
        assertTrue(main.homeFragment.isVisible());
    }

    @Test
    public void startSignedInFillsSessionAndCartBadge() throws Exception {
        signIn("");
        MainActivity main = launch(new Intent());
        assertEquals("No Name", session.getCustomerName());
        assertEquals("3404010100009", session.getCustomerId());
        assertEquals("member@mail.example", session.getEmail());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Two cart rows under the signed-in uid, with quantities 2 and 3, so the expected badge
        // count is their sum: 2 + 3 = 5.
        server.table("cart").add(new JSONObject().put("id_", user.getUid()).put("id_barang", "1001").put("qty", 2));
        server.table("cart").add(new JSONObject().put("id_", user.getUid()).put("id_barang", "1002").put("qty", 3));
        // A second launch is needed so startup reads the new cart rows. The count reaches the
        // session asynchronously, hence the wait.
        main = launch(new Intent());
        waitFor(() -> session.getBadgeCount().equals("5"));
        // Rebuilding the options menu and idling puts the badge view in place before it is looked
        // up. updateBadges then copies the session count of 5 into it.
        main.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageBadgeView badge = main.findViewById(R.id.ibv_icon_keranjang);
        main.updateBadges();
        assertEquals(5, badge.getBadgeValue());
    }

    @Test
    public void tokenNotIssuedByServerIsRenewed() throws Exception {
        signIn("Dewi");
        // A token value the server never handed out.
        session.putString("API_TOKEN_JWT", "stale");
        launch(new Intent());
        // Startup must replace the stale token with one that appears in server.tokens.
        waitFor(() -> server.tokens.contains(session.getApiToken()));
        // During that first start the name stays empty. Only the next launch, made with a valid
        // token, loads "Dewi".
        assertEquals("", session.getCustomerName());
        launch(new Intent());
        waitFor(() -> session.getCustomerName().equals("Dewi"));
    }

    @Test
    public void unknownAccountIsSignedOutAtStart() throws Exception {
        signIn("Dewi");
        // With the member table emptied, the signed-in uid has no server row, and startup must
        // sign it out of FirebaseAuth.
        server.table("member").clear();
        launch(new Intent());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void tabsShowTheirScreensAndTitles() throws Exception {
        // Offline and signed out, so the account tab resolves to loginFragment rather than
        // accountFragment.
        online(false);
        MainActivity main = launch(new Intent());
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_reservasi);
        assertEquals("Reservasi", main.getSupportActionBar().getTitle());
        assertSame(main.reservasiFragment, main.currentFragment);
        nav.setSelectedItemId(R.id.navigation_belanja);
        assertSame(main.shoppingFragment, main.currentFragment);
        nav.setSelectedItemId(R.id.navigation_lorvelin);
        assertEquals("Lorvelin", main.getSupportActionBar().getTitle());
        assertSame(main.historyFragment, main.currentFragment);
        nav.setSelectedItemId(R.id.navigation_loginakun);
        assertSame(main.loginFragment, main.currentFragment);
        // Idling commits the pending show and hide, so visibility reflects the tab switch and not
        // the previous tab.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.loginFragment.isVisible());
        assertFalse(main.historyFragment.isVisible());

        signIn("Dewi");
        // After signing in, a fresh launch is needed for the same tab item to map to
        // accountFragment and create its view.
        main = launch(new Intent());
        nav = main.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_loginakun);
        assertEquals("Akun", main.getSupportActionBar().getTitle());
        assertSame(main.accountFragment, main.currentFragment);
        assertNotNull(main.accountFragment.getView());
    }
}
