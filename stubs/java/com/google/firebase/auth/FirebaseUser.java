package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Authentication's user: one account kept by the FirebaseAuth stand-in.
 * Its fields are public so a test can read them (password, emailVerified...).
 */
public class FirebaseUser {

    public final String uid;
    public String email, phoneNumber, displayName, password;
    public boolean emailVerified;
    public final List<String> providers = new ArrayList<>();

    FirebaseUser(String uid, String email, String phoneNumber) {
        this.uid = uid;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** The mail is kept in FirebaseAuth.sentVerificationMails instead of being sent. */
    public Task<Void> sendEmailVerification() {
        if (email == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_RECIPIENT_EMAIL", "The user has no email address."));
        }
        FirebaseAuth.getInstance().sentVerificationMails.add(email);
        return Tasks.forResult(null);
    }

    /** Removes the account, and signs it out when it is the current one. */
    public Task<Void> delete() {
        // Never asks for a recent sign-in, unlike Firebase, which can fail this with
        // FirebaseAuthRecentLoginRequiredException.
        FirebaseAuth.getInstance().users.remove(this);
        if (FirebaseAuth.getInstance().currentUser == this) {
            FirebaseAuth.getInstance().currentUser = null;
        }
        return Tasks.forResult(null);
    }

    /** Sets the account's password; a password under 6 characters fails as Firebase's does. */
    public Task<Void> updatePassword(String password) {
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        // No recent sign-in check here either, though Firebase may demand one before it changes a
        // password.
        this.password = password;
        return Tasks.forResult(null);
    }
}
