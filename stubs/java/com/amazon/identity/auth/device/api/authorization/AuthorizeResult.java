package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): what an
 * allowed authorization-code sign-in hands back, for the device to redeem.
 */
public class AuthorizeResult {
    private final String authorizationCode;
    private final String redirectURI;
    private final String clientId;

    AuthorizeResult(String authorizationCode, String redirectURI, String clientId) {
        this.authorizationCode = authorizationCode;
        this.redirectURI = redirectURI;
        this.clientId = clientId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public String getClientId() {
        return clientId;
    }
}
