package id.co.obnedor.www.larissaapp;

import android.app.Application;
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

import f.i.a.c.n.c_2;
import f.i.a.c.n.g_2;
import f.i.d.c0.f_2;

import app.home.AppHelper;
import app.home.SessionPrefs;

/**
 * On create, this loads the session, registers the chat broadcast receivers, starts remote config
 * and sets up the chat SDK, then calls AppHelper.initialize().
 */
public class AppController extends Application {

    public f.i.d.c0.e_2 remoteConfig;
    public Freshchat freshchat;
    public SessionPrefs session;


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        c.s.a.k(this);
    }

    /**
     * The instance is cached on the first call; the context passed on later calls is ignored.
     */
    public final Freshchat getFreshchat(Context context) {
        if (freshchat == null)
            freshchat = Freshchat.getInstance(context);
        return freshchat;
    }

    public c.q.a.a getLocalBroadcastManager() {
        return c.q.a.a.b(getApplicationContext());
    }

    /**
     * This is null until setupRemoteConfig has run.
     */
    public static f.i.d.c0.e_2 getRemoteConfig(AppController app) {
        return app.remoteConfig;
    }

    public final void setupRemoteConfig() {
        remoteConfig = f.i.d.c0.e_2.e();

        f_2.b_2 configSettings = new f_2.b_2();
        configSettings.d(43200L);
        f_2 configSettings1 =  configSettings.c();
        remoteConfig.m(configSettings1);


        remoteConfig.c().c(new c_2<Void>() {
            @Override
            public void onComplete(g_2<Void> task) {
                // A failed task is ignored, and no retry is scheduled here.
                if (task.s()) {
                    remoteConfig.b();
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

        // Reads session, so onCreate must create it before this call. Any exception while updating
        // the chat user is swallowed so that setup still continues.
        if (session.isLoggedIn()) {
            try {
                FreshchatUser usr = Freshchat.getInstance(getApplicationContext()).getUser();
                usr.setFirstName(session.getCustomerName());
                usr.setEmail(session.getEmail());
                Freshchat.getInstance(getApplicationContext()).setUser(usr);
            }
            catch (Exception ex) {
            }
        }

        // The notification sound is an android.resource URI in this package, addressed by numeric
        // resource id.
        Uri uri = Uri.parse("android.resource://"
                + getApplicationContext().getPackageName() + "/2131755010");
        FreshchatNotificationConfig notificationConfig =
                new FreshchatNotificationConfig()
                        .setNotificationSoundEnabled(true)
                        .setNotificationSound(uri)
                        .setSmallIcon(R.drawable.logo_icon)
                        .setLargeIcon(R.mipmap.master_icon)
                        .setImportance(5);
        getFreshchat(getApplicationContext())
                .setNotificationConfig(notificationConfig);

        // The push token reaches the chat SDK only when the task succeeds; otherwise the
        // registration is left unchanged.
        FirebaseInstanceId.b().c().c(new c_2<f.i.d.w.a>() {
            @Override
            public void onComplete(g_2<f.i.d.w.a> task) {
                if (!task.s()) {
                    return;
                }

                String newToken = task.o().a();


                Freshchat.getInstance(getApplicationContext()).setPushRegistrationToken(newToken);
            }
        });
    }

    /**
     * On each message-count broadcast, this fetches the unread count asynchronously and stores it
     * via AppHelper. The callback status is not checked.
     */
    public BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int i) {
                    AppHelper.setUnreadCount(i);
                }
            });
        }
    };
    public BroadcastReceiver restoreIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String restoreId  = Freshchat.getInstance(getApplicationContext())
                    .getUser().getRestoreId();
        }
    };

    /**
     * Both receivers are registered through getLocalBroadcastManager() and removed again in
     * onTerminate.
     */
    public final void registerReceivers() {
        IntentFilter actionMessageCountChanged = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        IntentFilter actionUserRestoreIdGenerated = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        getLocalBroadcastManager().c(restoreIdReceiver, actionUserRestoreIdGenerated);
        getLocalBroadcastManager().c(unreadCountReceiver, actionMessageCountChanged);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new SessionPrefs(getApplicationContext());
        registerReceivers();
        setupRemoteConfig();
        f.i.d.o.g_2.c().h(true);
        setupFreshchat();
        AppHelper.initialize();
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        getLocalBroadcastManager().e(unreadCountReceiver);
        getLocalBroadcastManager().e(restoreIdReceiver);
    }

}
