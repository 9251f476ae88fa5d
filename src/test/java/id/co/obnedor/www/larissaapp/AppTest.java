/*
 * Base class for the app's Robolectric tests. Before each test it starts a fresh BackendServer,
 * takes the application context and a SessionPrefs over it, and reports the device as online;
 * after each test it stops the server and clears the static state again. signIn makes a member
 * signed in across the Firebase classes, the server's member table and tokens, and the session.
 * launch runs MainActivity with its splash as the app expects. waitFor, waitQuiet and advance
 * drive the main looper, on which network replies arrive, and texts flattens visible text for
 * assertions. Subclasses call signIn before launch when the app should start signed in.
 */
package id.co.obnedor.www.larissaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.home.AppHelper;
import app.home.SessionPrefs;
import backend.BackendServer;

/** Starts the backend stand-in and the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new server is started for each test, and a test may replace it mid-run; tests edit its
     * tables and tokens directly.
     */
    public BackendServer server;
    public Context context;
    public SessionPrefs session;

    @Before
    public void startServer() throws Exception {
        resetStandIns();
        server = BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        session = new SessionPrefs(context);
        // Every test starts online, so a test that goes offline cannot affect the next one.
        online(true);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears AppHelper's static context so it no longer refers to this test's application.
        AppHelper.setAppContext(null);
        resetStandIns();
    }

    /** Static state outlives a test, and the next test's Application starts before its @Before. */
    public static void resetStandIns() {
        FirebaseAuth.instance = null;
        FirebaseDatabase.instance = null;
        FirebaseFirestore.instance = null;
        FirebaseInstanceId.instance = null;
    }

    public void online(boolean online) {
        // Online means Wi-Fi capabilities on the active network. Offline keeps the network but
        // sets its capabilities to null.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online ? nc : null);
    }

    /** Signs a member in through the auth stand-in, with a member row on the server and a valid API token. */
    public FirebaseUser signIn(String name) throws Exception {
        // The account is read on the next line, so this call is used as if it completes at once.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("member@mail.example", "secret1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The member row gets a default id_customer; tests that need the seeded history overwrite
        // it.
        server.table("member").add(new JSONObject().put("uid", user.getUid()).put("nama_akun", name)
                .put("nama_customer", name).put("id_customer", "3404010100009").put("no_hp_akun", "+6281234567899")
                .put("email_akun", "member@mail.example").put("tgl_lahir", "1990-01-01").put("avatar", ""));
        // LOGIN_OK, the last sign-in device, and a users document carrying the same token_device
        // together make the session look signed in on this device.
        session.putBoolean("LOGIN_OK", true);
        session.putString("SP_LOGIN_LAST_SIGNIN", "device-1");
        java.util.Map<String, Object> doc = new java.util.HashMap<>();
        doc.put("token_device", "device-1");
        FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(doc);
        // The token is built from the uid and given to both sides: the server accepts it and the
        // session sends it.
        String token = "token-" + user.getUid();
        server.tokens.add(token);
        session.putString("API_TOKEN_JWT", token);
        return user;
    }

    /** Idles the main looper (Volley answers there) until the condition holds or 10 s pass. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle, so a condition that already holds returns
        // without sleeping. The 10 s limit is wall-clock time rather than looper time, because the
        // replies that are awaited come from network threads.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("timed out");
    }

    /** Idles the main looper until no reply has come in for the given time. */
    public void waitQuiet(long millis) throws InterruptedException {
        // Each pass idles and then sleeps so that replies can be posted, and it stops only when a
        // sleep ends with nothing new queued. The time is therefore a quiet period, not a limit,
        // and a steady stream of replies keeps it looping.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(millis);
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    public void advance(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches MainActivity, runs the splash it starts (request 117) and hands its result back. */
    public MainActivity launch(Intent launchIntent) throws Exception {
        MainActivity main = launchController(launchIntent).get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** As launch(), keeping the controller that can close the app. */
    public ActivityController<MainActivity> launchController(Intent launchIntent) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        // The splash is started for a result, so its intent is taken from the shadow and built as
        // its own activity. Advancing inside the wait lets its delayed steps fire until it
        // finishes, and its result is then passed back to main by hand.
        Intent splashIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        SplashScr splash = Robolectric.buildActivity(SplashScr.class, splashIntent).setup().get();
        waitFor(() -> {
            advance(100);
            return splash.isFinishing();
        });
        shadowOf(main.get()).receiveResult(splashIntent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        return main;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE ends the walk, so nothing beneath it is collected, and empty
        // TextViews are skipped. Children are visited depth first in index order.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
