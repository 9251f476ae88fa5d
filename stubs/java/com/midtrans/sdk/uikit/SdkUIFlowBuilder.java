package com.midtrans.sdk.uikit;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.themes.BaseColorTheme;

/** Stand-in for Midtrans UIKit's SdkUIFlowBuilder: it sets up the MidtransSDK stand-in. */
public class SdkUIFlowBuilder {

    Context context;
    String clientKey, merchantBaseUrl, language;
    boolean logEnabled;
    BaseColorTheme colorTheme;
    TransactionFinishedCallback callback;

    public static SdkUIFlowBuilder init() {
        return new SdkUIFlowBuilder();
    }

    public SdkUIFlowBuilder setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public SdkUIFlowBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        this.callback = callback;
        return this;
    }

    public SdkUIFlowBuilder setMerchantBaseUrl(String merchantBaseUrl) {
        this.merchantBaseUrl = merchantBaseUrl;
        return this;
    }

    public SdkUIFlowBuilder enableLog(boolean enableLog) {
        this.logEnabled = enableLog;
        return this;
    }

    public SdkUIFlowBuilder setColorTheme(BaseColorTheme colorTheme) {
        this.colorTheme = colorTheme;
        return this;
    }

    public SdkUIFlowBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public void buildSDK() {
        // The settings are only copied onto the shared MidtransSDK, and its payment flow here uses
        // only the callback, while the real SDK uses the client key and base URL to reach its
        // servers.
        MidtransSDK sdk = MidtransSDK.getInstance();
        sdk.context = context.getApplicationContext();
        sdk.clientKey = clientKey;
        sdk.merchantBaseUrl = merchantBaseUrl;
        sdk.language = language;
        sdk.logEnabled = logEnabled;
        sdk.colorTheme = colorTheme;
        sdk.setTransactionFinishedCallback(callback);
    }
}
