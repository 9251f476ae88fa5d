package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's GoogleAuthProvider: a credential from the id token of a
 * Google account (the Google Sign-In stand-in issues it).
 */
public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The accessToken is dropped here, unlike Firebase, which keeps both tokens in the
        // credential.
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
