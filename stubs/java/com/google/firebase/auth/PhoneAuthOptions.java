package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

/** Stand-in for Firebase Authentication's PhoneAuthOptions: what verifyPhoneNumber needs. */
public class PhoneAuthOptions {

    final FirebaseAuth auth;
    String phoneNumber;
    long timeoutSeconds;
    Activity activity;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    PhoneAuthOptions(FirebaseAuth auth) {
        this.auth = auth;
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder(new PhoneAuthOptions(auth));
    }

    public static class Builder {
        final PhoneAuthOptions options;

        Builder(PhoneAuthOptions options) {
            this.options = options;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            options.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            // Any timeout is accepted here, unlike Firebase, which rejects one outside 0 to 120
            // seconds.
            options.timeoutSeconds = unit.toSeconds(timeout);
            return this;
        }

        public Builder setActivity(Activity activity) {
            options.activity = activity;
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            options.callbacks = callbacks;
            return this;
        }

        public PhoneAuthOptions build() {
            // Only the callbacks are checked here, while Firebase's build also rejects an empty
            // phone number.
            if (options.callbacks == null) throw new NullPointerException("You must specify callbacks on your PhoneAuthOptions.");
            return options;
        }
    }
}
