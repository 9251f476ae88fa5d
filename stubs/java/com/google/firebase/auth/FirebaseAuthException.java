package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** Stand-in for Firebase Authentication's FirebaseAuthException: a failure with its error code. */
public class FirebaseAuthException extends FirebaseException {

    final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        // An empty errorCode is kept here, unlike Firebase, which throws for it.
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
