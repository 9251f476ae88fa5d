package com.freshchat.consumer.sdk;

/** Stand-in for the Freshchat SDK's UnreadCountCallback. */
public interface UnreadCountCallback {

    void onResult(FreshchatCallbackStatus status, int unreadCount);
}
