package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): receives the
 * outcome of AuthorizationManager.authorize through the RequestContext it is registered on.
 */
public abstract class AuthorizeListener {

    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
