package com.midtrans.sdk.corekit.core.themes;

/** Stand-in for the Midtrans SDK's BaseColorTheme: the colours of the payment screens. */
public class BaseColorTheme {

    public int primaryColor, primaryDarkColor, secondaryColor;
}
