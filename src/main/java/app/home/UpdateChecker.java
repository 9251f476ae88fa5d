/*
 * Compares the installed version name with one held in Firebase Remote Config, and passes a store
 * URL to the listener when a forced update is enabled and the two versions differ. Builder
 * collects the context and listener; buildAndCheck runs the check immediately. The check reads the
 * Remote Config values currently held and does not request a fetch itself.
 */
package app.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class UpdateChecker {
    public static final String TAG = "b";

    public Context context;
    public UpdateListener listener;

    public UpdateChecker(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public void checkUpdate() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // If the flag is false or unset, nothing else is read and the listener is not called.
        if (remoteConfig.getBoolean("paksa_update_permintaan")) {
            String updateVersion = remoteConfig.getString("paksa_update_versi");
            String nowVersion = getVersionName(context);
            String playstoreUrl = remoteConfig.getString("paksa_update_url");

            // Any difference counts, not only an older installed version: "1.2" against "1.3"
            // triggers, and so does "1.3" against "1.2". A failed package lookup leaves "", which
            // differs from any non-empty configured version.
            if (!TextUtils.equals(updateVersion, nowVersion)) {
                if (listener != null) {
                    listener.onUpdateRequired(playstoreUrl);
                }
            }
        }
    }

    public final String getVersionName(Context context) {
        String appversion = "";
        try {
            appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Removes letters and hyphens so the name matches the numeric form, e.g. "1.4.2-beta"
            // becomes "1.4.2".
            appversion = appversion.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return appversion;
    }

    public static class Builder {
        public UpdateListener listener;
        public Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public UpdateChecker build() {
            return new UpdateChecker(context, listener);
        }

        public UpdateChecker buildAndCheck() {
            UpdateChecker checker = build();
            checker.checkUpdate();
            return checker;
        }

        /**
         * Returns the same builder so calls can be chained; leaving the listener unset makes
         * checkUpdate skip the callback.
         */
        public Builder setListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public interface UpdateListener {
        void onUpdateRequired(String url);
    }
}
