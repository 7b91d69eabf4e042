package com.amazon.identity.auth.device.api.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.amazon.identity.auth.device.AuthError;

import java.security.SecureRandom;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here). authorize()
 * shows a plain sign-in dialog on the request's activity naming the requested scopes. Allow hands
 * the registered listener a fresh random authorization code, the redirect URI
 * amzn://<package> and the client id from the system property hugo.lwa.clientId; Cancel reports
 * a cancellation.
 */
public class AuthorizationManager {

    static final String DEFAULT_CLIENT_ID = "amzn1.application-oa2-client.standin";

    public static void authorize(final AuthorizeRequest request) {
        final AuthorizeListener listener = request.requestContext.getListener();
        final Activity activity = request.requestContext.getActivity();
        if (listener == null) {
            return;
        }
        if (request.scopes.isEmpty()) {
            listener.onError(new AuthError("No scope requested"));
            return;
        }
        if (activity.isFinishing()) {
            listener.onError(new AuthError("The sign-in screen has gone"));
            return;
        }
        StringBuilder scopes = new StringBuilder();
        for (Scope scope : request.scopes) {
            scopes.append('\n').append(scope);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Sign in with Amazon (stand-in)")
                        .setMessage("Allow access to:" + scopes)
                        .setCancelable(false)
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onSuccess(new AuthorizeResult(newCode(),
                                        "amzn://" + activity.getPackageName(),
                                        System.getProperty("hugo.lwa.clientId", DEFAULT_CLIENT_ID)));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCancel(new AuthCancellation("Sign-in was cancelled"));
                            }
                        })
                        .show();
            }
        });
    }

    /** 20 random letters and digits. */
    private static String newCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        return code.toString();
    }
}
