package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/**
 * Stand-in for Google Sign-In (a sign-in service that needs Google Play services and Google's
 * servers): the account picker "returns" the account a try or test chose, and no server is asked.
 * Test hooks: {@link #chooseAccount} (or {@link #chosenAccount}; null: the user backs out);
 * {@link #signedInAccount}, the account silentSignIn gives, set by a sign-in, cleared by signOut.
 */
public final class GoogleSignIn {

    public static GoogleSignInAccount chosenAccount;
    public static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Test hook: the Google account the user will pick in the sign-in screen. */
    public static void chooseAccount(String email, String displayName) {
        chosenAccount = email == null ? null : new GoogleSignInAccount(email, displayName);
    }
}
