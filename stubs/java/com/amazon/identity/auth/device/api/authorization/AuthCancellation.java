package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): why the user
 * stopped a sign-in, reported to AuthorizeListener.onCancel.
 */
public class AuthCancellation {
    private final String description;

    AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
