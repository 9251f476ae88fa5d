package com.midtrans.sdk.corekit.core;

import com.midtrans.sdk.corekit.models.CustomerDetails;
import com.midtrans.sdk.corekit.models.snap.CreditCard;
import com.midtrans.sdk.corekit.models.snap.Shopeepay;

/** Stand-in for the Midtrans SDK's TransactionRequest: the order to pay and its details. */
public class TransactionRequest {

    final String orderId;
    final double amount;
    public CustomerDetails customerDetails;
    public Shopeepay shopeepay;
    public CreditCard creditCard;
    public String customField1;

    public TransactionRequest(String orderId, double amount) {
        this.orderId = orderId;
        this.amount = amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getAmount() {
        return amount;
    }

    public void setCustomerDetails(CustomerDetails customerDetails) {
        this.customerDetails = customerDetails;
    }

    public void setShopeepay(Shopeepay shopeepay) {
        this.shopeepay = shopeepay;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }
}
