package com.midtrans.sdk.corekit.callback;

import com.midtrans.sdk.corekit.models.snap.TransactionResult;

/** Stand-in for the Midtrans SDK's TransactionFinishedCallback: how the payment flow ended. */
public interface TransactionFinishedCallback {

    void onTransactionFinished(TransactionResult result);
}
