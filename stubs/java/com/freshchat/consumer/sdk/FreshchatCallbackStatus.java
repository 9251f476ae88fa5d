package com.freshchat.consumer.sdk;

/** Stand-in for the Freshchat SDK's FreshchatCallbackStatus. */
public enum FreshchatCallbackStatus {
    STATUS_SUCCESS
}
