package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's AuthCredential: a provider id and its token. */
public class AuthCredential {

    final String provider, idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
