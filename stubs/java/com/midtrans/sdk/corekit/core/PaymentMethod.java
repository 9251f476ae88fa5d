package com.midtrans.sdk.corekit.core;

/** Stand-in for the Midtrans SDK's PaymentMethod: the methods the app offers. */
public enum PaymentMethod {
    /**
     * Midtrans defines many more payment methods.
     */
    CREDIT_CARD, GO_PAY, SHOPEEPAY
}
