package com.midtrans.sdk.corekit.models.snap;

/** Stand-in for the Midtrans SDK's CreditCard: the card payment's options. */
public class CreditCard {

    public String authentication;

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }
}
