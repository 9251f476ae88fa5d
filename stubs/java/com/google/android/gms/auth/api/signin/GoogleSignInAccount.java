package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount. Its id token is shaped like Google's (a JWT
 * whose claims carry the email and name) but unsigned: the Firebase Auth stand-in reads it.
 */
public class GoogleSignInAccount {

    final String email, displayName, idToken;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
        JSONObject claims = new JSONObject();
        try {
            claims.put("iss", "https://accounts.google.com");
            // The subject is the unsigned hash of the lowercased email, so an address always keeps
            // one subject; Google gives its own account id instead.
            claims.put("sub", Long.toString(email.toLowerCase().hashCode() & 0xffffffffL));
            claims.put("email", email);
            claims.put("email_verified", true);
            claims.put("name", displayName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        idToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
