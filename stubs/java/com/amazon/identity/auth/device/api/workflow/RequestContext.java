package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): ties sign-ins
 * to the activity that shows them and to the listener that gets their outcome.
 */
public class RequestContext {
    private final Activity activity;
    private AuthorizeListener listener;

    private RequestContext(Activity activity) {
        this.activity = activity;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /**
     * The real service signs in outside the app and hands the outcome over here. The stand-in's
     * sign-in is a dialog on the activity itself, which delivers the outcome at once, so nothing
     * waits for this call.
     */
    public void onResume() {
    }

    /** The activity the sign-in dialog shows on (used by AuthorizationManager). */
    public Activity getActivity() {
        return activity;
    }

    /** The registered listener, or null (used by AuthorizationManager). */
    public AuthorizeListener getListener() {
        return listener;
    }
}
