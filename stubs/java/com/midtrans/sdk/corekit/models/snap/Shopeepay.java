package com.midtrans.sdk.corekit.models.snap;

/** Stand-in for the Midtrans SDK's Shopeepay: where the wallet returns to after paying. */
public class Shopeepay {

    public final String callbackUrl;

    public Shopeepay(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
