package com.midtrans.sdk.corekit.models;

import java.util.List;

/** Stand-in for the Midtrans SDK's TransactionResponse: what the payment gateway answered. */
public class TransactionResponse {

    public final String statusCode, statusMessage, transactionId, orderId, grossAmount, paymentType,
            transactionTime, transactionStatus;
    public String deeplinkUrl;
    public List<String> validationMessages;

    public TransactionResponse(String statusCode, String statusMessage, String transactionId, String orderId,
                               String grossAmount, String paymentType, String transactionTime, String transactionStatus) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.transactionId = transactionId;
        this.orderId = orderId;
        this.grossAmount = grossAmount;
        this.paymentType = paymentType;
        this.transactionTime = transactionTime;
        this.transactionStatus = transactionStatus;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getValidationMessages() {
        return validationMessages;
    }
}
