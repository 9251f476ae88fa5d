package com.midtrans.sdk.corekit.core.themes;

import android.graphics.Color;

/** Stand-in for the Midtrans SDK's CustomColorTheme: the colours given as "#rrggbb". */
public class CustomColorTheme extends BaseColorTheme {

    public CustomColorTheme(String colorPrimaryHex, String colorPrimaryDarkHex, String colorSecondaryHex) {
        primaryColor = Color.parseColor(colorPrimaryHex);
        primaryDarkColor = Color.parseColor(colorPrimaryDarkHex);
        secondaryColor = Color.parseColor(colorSecondaryHex);
    }
}
