package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's PhoneAuthCredential: a verification id and the code typed. */
public class PhoneAuthCredential extends AuthCredential {

    final String verificationId, smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super("phone", null);
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
