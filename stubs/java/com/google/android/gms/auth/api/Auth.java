package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' Auth entry point: GoogleSignInApi reads the result of the
 * sign-in screen, which in the stand-in is the account a try or test chose
 * (GoogleSignIn.chooseAccount); none chosen, or no result data, is a cancelled sign-in.
 */
public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = data -> {
        // Only a null intent counts as no result here, and the intent's extras are ignored,
        // whereas Play services reads the result from them.
        if (data == null || GoogleSignIn.chosenAccount == null) {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }
        GoogleSignIn.signedInAccount = GoogleSignIn.chosenAccount;
        return new GoogleSignInResult(GoogleSignIn.chosenAccount, Status.RESULT_SUCCESS);
    };

    private Auth() {
    }
}
