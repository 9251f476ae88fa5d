package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Freshchat SDK (a chat service): it keeps the config, the user, the push token
 * and the unread count, and records the FAQ and conversation screens asked for instead of opening
 * them. Like the SDK it sends the local broadcasts MessageCountChanged (count changed) and
 * UserRestoreIdGenerated (a user was set). Test hooks: {@code instance = null} starts afresh;
 * {@link #receiveMessages} (agent messages arrive unread); {@link #screensShown}.
 */
public class Freshchat {

    public static final String FRESHCHAT_UNREAD_MESSAGE_COUNT_CHANGED = "com.freshchat.consumer.sdk.MessageCountChanged";
    public static final String FRESHCHAT_USER_RESTORE_ID_GENERATED = "com.freshchat.consumer.sdk.UserRestoreIdGenerated";

    public static Freshchat instance;

    final Context context;
    public FreshchatConfig config;
    public FreshchatNotificationConfig notificationConfig;
    public FreshchatUser user = new FreshchatUser();
    public String pushRegistrationToken;
    public int unreadCount;
    public final List<String> screensShown = new ArrayList<>();

    Freshchat(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat(context);
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public FreshchatUser getUser() {
        return user;
    }

    /** The SDK gives the identified user a restore id and announces it. */
    public Freshchat setUser(FreshchatUser user) {
        // The restore id is made here at once from a random UUID, and the broadcast goes out
        // before setUser returns; the SDK gets the id from its servers and broadcasts it later.
        if (user.restoreId == null) user.restoreId = UUID.randomUUID().toString();
        this.user = user;
        broadcast(FRESHCHAT_USER_RESTORE_ID_GENERATED);
        return this;
    }

    public Freshchat setNotificationConfig(FreshchatNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    public void setPushRegistrationToken(String token) {
        pushRegistrationToken = token;
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        // The callback runs before this method returns, whereas the SDK answers later.
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, unreadCount);
    }

    public static void showFAQs(Context context, FaqOptions faqOptions) {
        getInstance(context).screensShown.add("FAQs");
    }

    /** Opening the conversations reads them, so nothing is unread any more. */
    public static void showConversations(Context context) {
        Freshchat chat = getInstance(context);
        chat.screensShown.add("Conversations");
        if (chat.unreadCount > 0) {
            chat.unreadCount = 0;
            chat.broadcast(FRESHCHAT_UNREAD_MESSAGE_COUNT_CHANGED);
        }
    }

    /** Test hook: messages from an agent arrive, unread. */
    public void receiveMessages(int count) {
        unreadCount += count;
        broadcast(FRESHCHAT_UNREAD_MESSAGE_COUNT_CHANGED);
    }

    void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
