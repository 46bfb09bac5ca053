/* Stand-in for Google Play services (com.google.android.gms.auth.api.identity): the scopes an authorization asks for. */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    /**
     * No getter exposes these scopes, unlike the library class, which has getRequestedScopes.
     */
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            scopes.clear();
            scopes.addAll(requestedScopes);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(new ArrayList<>(scopes));
        }
    }
}
