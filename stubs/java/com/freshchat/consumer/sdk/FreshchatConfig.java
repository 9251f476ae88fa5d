package com.freshchat.consumer.sdk;

/** Stand-in for the Freshchat SDK's FreshchatConfig: the app's id, key and domain. */
public class FreshchatConfig {

    public final String appId, appKey;
    public String domain;

    public FreshchatConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public FreshchatConfig setDomain(String domain) {
        this.domain = domain;
        return this;
    }
}
