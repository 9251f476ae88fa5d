package com.freshchat.consumer.sdk;

/** Stand-in for the Freshchat SDK's FaqOptions: how the FAQ screen shows. */
public class FaqOptions {

    public boolean showFaqCategoriesAsGrid = true, showContactUsOnFaqScreens;

    public FaqOptions showFaqCategoriesAsGrid(boolean asGrid) {
        showFaqCategoriesAsGrid = asGrid;
        return this;
    }

    public FaqOptions showContactUsOnFaqScreens(boolean show) {
        showContactUsOnFaqScreens = show;
        return this;
    }
}
