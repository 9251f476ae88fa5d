package com.google.firebase.database;

/**
 * Stand-in for the Realtime Database's DatabaseError. The in-memory tree never refuses a read,
 * so the stand-in never cancels a listener with one.
 */
public class DatabaseError {

    final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
