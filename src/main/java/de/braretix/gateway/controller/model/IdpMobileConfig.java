/*
 * Holds the values a mobile client needs to log in against one identity provider: client id,
 * scopes, and the final authorization and token URLs. It is built by the idps config controller
 * and read through its getters. Fields are final, but the scopes set is stored exactly as passed.
 */
package de.braretix.gateway.controller.model;

import java.util.Set;

public class IdpMobileConfig {

    private final String _clientId;
    private final Set<String> _scopes;
    private final String _authorizationUri;
    private final String _tokenUri;

    public IdpMobileConfig(
            final String clientId, final Set<String> scopes,
            final String authorizationUri, final String tokenUri) {
        _clientId = clientId;
        _scopes = scopes;
        _authorizationUri = authorizationUri;
        _tokenUri = tokenUri;
    }

    public String getClientId() {
        return _clientId;
    }

    public Set<String> getScopes() {
        return _scopes;
    }

    public String getAuthorizationUri() {
        return _authorizationUri;
    }

    public String getTokenUri() {
        return _tokenUri;
    }
}
