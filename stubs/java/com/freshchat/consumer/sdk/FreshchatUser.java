package com.freshchat.consumer.sdk;

/** Stand-in for the Freshchat SDK's FreshchatUser: who chats, and the id that restores the chats. */
public class FreshchatUser {

    public String firstName, email, restoreId;

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }
}
