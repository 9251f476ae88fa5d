package com.midtrans.sdk.corekit.models;

/** Stand-in for the Midtrans SDK's CustomerDetails: who pays. */
public class CustomerDetails {

    public String firstName, lastName, email, phone, customerIdentifier;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCustomerIdentifier(String customerIdentifier) {
        this.customerIdentifier = customerIdentifier;
    }
}
