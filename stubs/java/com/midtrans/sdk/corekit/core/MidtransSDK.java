package com.midtrans.sdk.corekit.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.themes.BaseColorTheme;
import com.midtrans.sdk.corekit.models.TransactionResponse;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the Midtrans SDK (a billing service): its payment flow opens no payment screen and
 * asks no server. It answers the transaction's callback on the main thread with a pending
 * (unpaid) result, unless a test sets another outcome first.
 * Test hook: {@link #nextPaymentStatus}: "pending" (the default), "success", "failed", "invalid"
 * or "canceled" (the user closed the payment screen); it goes back to "pending" after each flow.
 */
public class MidtransSDK {

    public static String nextPaymentStatus = TransactionResult.STATUS_PENDING;
    static MidtransSDK instance;

    public Context context;
    public String clientKey, merchantBaseUrl, language;
    public boolean logEnabled;
    public BaseColorTheme colorTheme;
    TransactionFinishedCallback callback;
    TransactionRequest transactionRequest;
    UIKitCustomSetting uiKitCustomSetting = new UIKitCustomSetting();

    public static synchronized MidtransSDK getInstance() {
        if (instance == null) {
            instance = new MidtransSDK();
        }
        return instance;
    }

    public UIKitCustomSetting getUIKitCustomSetting() {
        return uiKitCustomSetting;
    }

    public void setUIKitCustomSetting(UIKitCustomSetting setting) {
        uiKitCustomSetting = setting;
    }

    public TransactionRequest getTransactionRequest() {
        return transactionRequest;
    }

    public void setTransactionRequest(TransactionRequest transactionRequest) {
        this.transactionRequest = transactionRequest;
    }

    public void setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        this.callback = callback;
    }

    /** Pays the transaction request with the method; the outcome comes as nextPaymentStatus says. */
    public void startPaymentUiFlow(Context context, PaymentMethod paymentMethod) {
        // Each flow uses nextPaymentStatus once and then resets it to pending, so a test must set
        // it again before every flow.
        String status = nextPaymentStatus;
        nextPaymentStatus = TransactionResult.STATUS_PENDING;
        TransactionRequest request = transactionRequest;
        final TransactionResult result;
        if ("canceled".equals(status)) {
            result = new TransactionResult(true);
        } else if (request == null || TransactionResult.STATUS_INVALID.equals(status)) {
            result = new TransactionResult(null, null, TransactionResult.STATUS_INVALID);
        } else {
            // The transaction id, status codes and time are made up here, while the real SDK gets
            // them from the Midtrans server.
            String transactionId = UUID.randomUUID().toString();
            String paymentType = paymentMethod == PaymentMethod.CREDIT_CARD ? "credit_card"
                    : paymentMethod == PaymentMethod.GO_PAY ? "gopay" : "shopeepay";
            String statusCode, transactionStatus;
            if (TransactionResult.STATUS_SUCCESS.equals(status)) {
                statusCode = "200";
                transactionStatus = paymentMethod == PaymentMethod.CREDIT_CARD ? "capture" : "settlement";
            } else if (TransactionResult.STATUS_FAILED.equals(status)) {
                statusCode = "202";
                transactionStatus = "deny";
            } else {
                statusCode = "201";
                transactionStatus = "pending";
            }
            TransactionResponse response = new TransactionResponse(statusCode, transactionStatus, transactionId,
                    request.getOrderId(), String.format(Locale.ROOT, "%.2f", request.getAmount()), paymentType,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()), transactionStatus);
            // an e-wallet payment left pending is finished in the wallet app, which this link opens
            if (paymentMethod != PaymentMethod.CREDIT_CARD && "201".equals(statusCode)) {
                response.deeplinkUrl = "midtrans-standin://" + paymentType + "/pay?tref=" + transactionId;
            }
            result = new TransactionResult(response, paymentType, status);
        }
        final TransactionFinishedCallback finished = callback;
        if (finished != null) {
            // The callback is posted at once with no payment screen shown, while the real flow
            // calls it only after its screens close.
            new Handler(Looper.getMainLooper()).post(() -> finished.onTransactionFinished(result));
        }
    }
}
