package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): builds the
 * scopes an AuthorizeRequest asks for.
 */
public class ScopeFactory {

    public static Scope scopeNamed(String name, JSONObject scopeData) {
        return new Scope(name, scopeData);
    }
}
