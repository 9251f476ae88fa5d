/*
 * Application subclass that sets up shared services when the process starts. It creates the
 * session store and registers local broadcast receivers for chat events. It then configures
 * Firebase Remote Config and Realtime Database persistence and initialises the Freshchat SDK with
 * user details, notification settings and the push token. The order in onCreate matters: session
 * must exist before setupFreshchat reads it.
 */
package id.co.obnedor.www.larissaapp;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatNotificationConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.home.AppHelper;
import app.home.SessionPrefs;

public class AppController extends Application {

    /**
     * Assigned only in setupRemoteConfig and null before that call.
     */
    public com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    /**
     * Created lazily by getFreshchat. Other methods here call Freshchat.getInstance directly.
     */
    public Freshchat freshchat;
    public SessionPrefs session;


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Caches the instance on the first call. Later calls ignore the context argument.
     */
    public final Freshchat getFreshchat(Context context) {
        if (freshchat == null)
            freshchat = Freshchat.getInstance(context);
        return freshchat;
    }

    public androidx.localbroadcastmanager.content.LocalBroadcastManager getLocalBroadcastManager() {
        return androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext());
    }

    /**
     * Returns whatever the field holds, which is null until setupRemoteConfig has run on that
     * instance.
     */
    public static com.google.firebase.remoteconfig.FirebaseRemoteConfig getRemoteConfig(AppController app) {
        return app.remoteConfig;
    }

    public final void setupRemoteConfig() {
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // 43200 seconds is 12 hours, and fetches within that window are served from the cache.
        configSettings.setMinimumFetchIntervalInSeconds(43200L);
        remoteConfig.setConfigSettingsAsync(configSettings.build());


        // Fetched values only take effect after activate(), which runs only on a successful fetch.
        // On failure, the previously active values stay.
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            }
        });

    }

    public final void setupFreshchat() {
        FreshchatConfig config = new  FreshchatConfig("YOUR_FRESHCHAT_APP_ID",
                "YOUR_FRESHCHAT_APP_KEY");
        config.setDomain("msdk.freshchat.com");
        getFreshchat(getApplicationContext())
                .init(config);

        // Requires session to be set, which onCreate does before calling this method.
        if (session.isLoggedIn()) {
            // Any exception while copying the name and email to the chat user is swallowed, so
            // startup continues without user details.
            try {
                FreshchatUser usr = Freshchat.getInstance(getApplicationContext()).getUser();
                usr.setFirstName(session.getCustomerName());
                usr.setEmail(session.getEmail());
                Freshchat.getInstance(getApplicationContext()).setUser(usr);
            }
            catch (Exception ex) {
            }
        }

        // Builds an android.resource URI from the package name and the raw resource id, so the SDK
        // can play the bundled sound.
        Uri uri = Uri.parse("android.resource://"
                + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound);
        FreshchatNotificationConfig notificationConfig =
                new FreshchatNotificationConfig()
                        .setNotificationSoundEnabled(true)
                        .setNotificationSound(uri)
                        .setSmallIcon(R.drawable.logo_icon)
                        .setLargeIcon(R.mipmap.master_icon)
                        .setImportance(NotificationManager.IMPORTANCE_MAX);
        getFreshchat(getApplicationContext())
                .setNotificationConfig(notificationConfig);

        // The token arrives asynchronously. If the task fails, nothing is registered and there is
        // no retry here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
            @Override
            public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                String newToken = task.getResult().getToken();


                Freshchat.getInstance(getApplicationContext()).setPushRegistrationToken(newToken);
            }
        });
    }

    /**
     * Runs on the SDK's message-count broadcast. It requests the unread count asynchronously and
     * stores it through AppHelper.setPendingCount.
     */
    public BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int unreadCount) {
                    AppHelper.setPendingCount(unreadCount);
                }
            });
        }
    };
    /**
     * Runs on the restore-id broadcast registered in registerReceivers.
     */
    public BroadcastReceiver restoreIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String restoreId  = Freshchat.getInstance(getApplicationContext())
                    .getUser().getRestoreId();
        }
    };

    /**
     * Both receivers go through LocalBroadcastManager, so they only see broadcasts sent within
     * this process.
     */
    public final void registerReceivers() {
        IntentFilter actionMessageCountChanged = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        IntentFilter actionUserRestoreIdGenerated = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        getLocalBroadcastManager().registerReceiver(restoreIdReceiver, actionUserRestoreIdGenerated);
        getLocalBroadcastManager().registerReceiver(unreadCountReceiver, actionMessageCountChanged);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new SessionPrefs(getApplicationContext());
        registerReceivers();
        setupRemoteConfig();
        // Firebase requires this call before any other use of the database instance, which is why
        // it runs early in startup.
        com.google.firebase.database.FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        setupFreshchat();
        AppHelper.loadAppSettings();
    }
    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated processes, so on devices the receivers
        // stay registered until the process dies.
        super.onTerminate();
        getLocalBroadcastManager().unregisterReceiver(unreadCountReceiver);
        getLocalBroadcastManager().unregisterReceiver(restoreIdReceiver);
    }

}
