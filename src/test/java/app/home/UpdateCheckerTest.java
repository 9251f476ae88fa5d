/*
 * Checks when UpdateChecker tells its listener to send the user to the store. Each run puts fresh
 * remote-config defaults in place: the required flag, the target version and the store URL. The
 * test then records the URL the listener receives.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    /** Runs the check as MainActivity does and returns the URL the listener was told, or null. */
    private String check(boolean required, String version) {
        // Clearing the shared instance gives each call its own config, so defaults from an earlier
        // call cannot leak into this one.
        FirebaseRemoteConfig.instance = null;
        Map<String, Object> config = new HashMap<>();
        config.put("paksa_update_permintaan", required);
        config.put("paksa_update_versi", version);
        config.put("paksa_update_url", "https://store.example/app");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        Application app = RuntimeEnvironment.getApplication();
        // The lambda cannot assign a local variable, so the URL is written into a one-slot array.
        // It stays null if the listener is never called.
        String[] told = new String[1];
        UpdateChecker.builder(app).setListener(url -> told[0] = url).buildAndCheck();
        return told[0];
    }

    @Test
    public void updateIsRequiredOnlyWhenAskedForAnotherVersion() {
        assertEquals("https://store.example/app", check(true, "2.0"));
        assertEquals("https://store.example/app", check(true, "0.9"));
        // Only "1.0" gives no URL while an update is required, so any other version, higher or
        // lower, triggers the update. In this test environment the app's own version is therefore
        // "1.0".
        assertNull(check(true, "1.0"));
        // When no update is required, even a different version gives no URL.
        assertNull(check(false, "2.0"));
    }
}
