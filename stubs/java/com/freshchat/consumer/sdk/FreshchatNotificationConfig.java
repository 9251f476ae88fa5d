/*
 * Keeps each choice in a public field; every setter returns this so calls chain.
 */
package com.freshchat.consumer.sdk;

import android.net.Uri;

/** Stand-in for the Freshchat SDK's FreshchatNotificationConfig: how chat notifications look and sound. */
public class FreshchatNotificationConfig {

    public boolean notificationSoundEnabled;
    public Uri notificationSound;
    public int smallIcon, largeIcon, importance;

    public FreshchatNotificationConfig setNotificationSoundEnabled(boolean enabled) {
        notificationSoundEnabled = enabled;
        return this;
    }

    public FreshchatNotificationConfig setNotificationSound(Uri sound) {
        notificationSound = sound;
        return this;
    }

    public FreshchatNotificationConfig setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public FreshchatNotificationConfig setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public FreshchatNotificationConfig setImportance(int importance) {
        this.importance = importance;
        return this;
    }
}
