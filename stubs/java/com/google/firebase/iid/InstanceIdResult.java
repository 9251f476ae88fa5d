package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID's InstanceIdResult: the install's push token. */
public interface InstanceIdResult {

    /**
     * Firebase's interface also declares getId.
     */
    String getToken();
}
