package com.midtrans.sdk.corekit.models.snap;

import com.midtrans.sdk.corekit.models.TransactionResponse;

/** Stand-in for the Midtrans SDK's TransactionResult: how a payment flow ended. */
public class TransactionResult {

    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_INVALID = "invalid";

    final TransactionResponse response;
    final String source, status;
    final boolean transactionCanceled;

    public TransactionResult(boolean isTransactionCanceled) {
        this(null, null, null, isTransactionCanceled);
    }

    public TransactionResult(TransactionResponse response, String source, String status) {
        this(response, source, status, false);
    }

    TransactionResult(TransactionResponse response, String source, String status, boolean transactionCanceled) {
        this.response = response;
        this.source = source;
        this.status = status;
        this.transactionCanceled = transactionCanceled;
    }

    public TransactionResponse getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTransactionCanceled() {
        return transactionCanceled;
    }
}
