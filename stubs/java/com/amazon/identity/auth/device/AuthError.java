package com.amazon.identity.auth.device;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): the error a
 * failed authorization reports to AuthorizeListener.onError.
 */
public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
