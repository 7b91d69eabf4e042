package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): one permission
 * a sign-in asks for, with its data (may be null).
 */
public class Scope {
    private final String name;
    private final JSONObject scopeData;

    Scope(String name, JSONObject scopeData) {
        this.name = name;
        this.scopeData = scopeData;
    }

    @Override
    public String toString() {
        return scopeData == null ? name : name + " " + scopeData.toString();
    }
}
