/*
 * Holds one boolean read from the property just.common.authorizationServerEnabled when the bean is
 * built. Because of @RefreshScope, a context refresh rebuilds the bean, so the value can change
 * without a restart.
 */
package de.braretix.gateway.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class FeatureToggleService {
    private final boolean _authorizationServerEnabled;

    public FeatureToggleService(@Value("${just.common.authorizationServerEnabled}") final boolean authorizationServerEnabled) {
        _authorizationServerEnabled = authorizationServerEnabled;
    }

    public boolean isAuthorizationServerEnabled() {
        return _authorizationServerEnabled;
    }

}
