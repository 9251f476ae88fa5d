package com.midtrans.sdk.corekit.core;

/** Stand-in for the Midtrans SDK's UIKitCustomSetting: how the payment screens would look. */
public class UIKitCustomSetting {

    public boolean skipCustomerDetailsPages, showPaymentStatus = true, enabledAnimation = true;

    public void setSkipCustomerDetailsPages(boolean skipCustomerDetailsPages) {
        this.skipCustomerDetailsPages = skipCustomerDetailsPages;
    }

    public void setShowPaymentStatus(boolean showPaymentStatus) {
        this.showPaymentStatus = showPaymentStatus;
    }

    public void setEnabledAnimation(boolean enabledAnimation) {
        this.enabledAnimation = enabledAnimation;
    }
}
