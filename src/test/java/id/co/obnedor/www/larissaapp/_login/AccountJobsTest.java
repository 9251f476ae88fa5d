/*
 * Sets up every account test: before each one it clears GoogleSignIn's static account fields and
 * installs a SecurityManager whose only refusal is process exit, and it removes that manager
 * afterwards. restarts runs a step that should end in an app restart and checks the last started
 * intent. accountTab, tap, type and the snackbar and dialog lookups drive the screens. started
 * drains the application's queue of started activities, so each check sees only what the latest
 * action started.
 */
package id.co.obnedor.www.larissaapp._login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

/**
 * Shared steps of the account jobs' tests. Sign-in, sign-up and logout end in AppHelper.restartApp,
 * which starts MainActivity as a new task and then ends the process: here the process exit is
 * refused (ExitRefused), so a test sees everything the app did up to it.
 */
public abstract class AccountJobsTest extends AppTest {

    /**
     * A distinct subclass lets restarts catch only the refused exit, while other security errors
     * still propagate.
     */
    public static class ExitRefused extends SecurityException {
    }

    public interface Step {
        void run() throws Exception;
    }

    @Before
    @SuppressWarnings("removal")
    public void refuseExit() {
        // These fields are static and outlive a test, so they are cleared to keep one test's
        // chosen account out of the next.
        GoogleSignIn.chosenAccount = null;
        GoogleSignIn.signedInAccount = null;
        // Both checkPermission overrides allow everything, so exit is the only operation refused.
        // The default manager would otherwise check ordinary operations the tests rely on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitRefused();
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void allowExit() {
        // Removed after every test so the runner and later tests can exit normally.
        System.setSecurityManager(null);
    }

    /** Runs the step, expecting the app to restart: MainActivity started as a new task, then exit. */
    public void restarts(Step step) throws Exception {
        try {
            step.run();
        } catch (ExitRefused e) {
            // Only an attempted exit counts as a restart. The newest started intent must target
            // MainActivity with FLAG_ACTIVITY_CLEAR_TASK set.
            Intent restart = started();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            return;
        }
        // Reached when the step returned normally, meaning no exit was attempted.
        throw new AssertionError("the app did not restart");
    }

    /** Launches the app and opens the account tab (the login screen when signed out). */
    public MainActivity accountTab() throws Exception {
        MainActivity main = launch(new Intent());
        // Waits until the session token is one the server issued, so the tab's requests use a
        // valid token.
        waitFor(() -> server.tokens.contains(session.getApiToken()));
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_loginakun);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Drains the screens started during launch, so later started() calls see only what the
        // test's own taps start.
        started();
        return main;
    }

    /** A tap as the user makes it, past the screens' 1000 ms double-tap guard and the last snackbar. */
    public void tap(View view) {
        advance(2000);
        // The looper is idled after the click so handlers posted by it run before the caller
        // checks anything.
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the snackbar last shown on the activity, or null. */
    public static String snackbar(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // The snackbar text is searched under the content view; when no snackbar is attached, the
        // lookup gives null.
        TextView text = content.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The dialog last shown, when it is a SweetAlertDialog; else null. */
    public static SweetAlertDialog sweetAlert() {
        return ShadowDialog.getLatestDialog() instanceof SweetAlertDialog ? (SweetAlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The activity started last, by any screen, since the last call; null when none. */
    public Intent started() {
        // The first pop yields the newest intent. The loop discards the older ones, so the next
        // call starts from an empty queue.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return last;
    }
}
