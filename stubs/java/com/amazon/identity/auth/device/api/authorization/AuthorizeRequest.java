/*
 * Carries a sign-in's context, scopes, grant type and code challenge from the Builder to
 * AuthorizationManager.authorize. In this stub, authorize reads only the context and the scopes.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Login with Amazon sign-in service (its SDK is not served here): what a sign-in
 * asks for (scopes, grant type, PKCE code challenge) and where its outcome goes (the
 * RequestContext).
 */
public class AuthorizeRequest {

    public enum GrantType {
        AUTHORIZATION_CODE
    }

    final RequestContext requestContext;
    final List<Scope> scopes;
    final GrantType grantType;
    final String codeChallenge;
    final String codeChallengeMethod;

    private AuthorizeRequest(Builder b) {
        requestContext = b.requestContext;
        scopes = new ArrayList<Scope>(b.scopes);
        grantType = b.grantType;
        codeChallenge = b.codeChallenge;
        codeChallengeMethod = b.codeChallengeMethod;
    }

    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<Scope>();
        private GrantType grantType;
        private String codeChallenge;
        private String codeChallengeMethod;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            this.grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
