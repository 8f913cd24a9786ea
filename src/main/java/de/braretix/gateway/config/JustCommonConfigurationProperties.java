package de.braretix.gateway.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * Common configuration properties ({@code just.common}).
 */
@RefreshScope
@ConfigurationProperties(prefix = "just.common")
public class JustCommonConfigurationProperties {

    /**
     * Indicates whether subdomains are enabled for the deployment.
     */
    private boolean _subdomainsEnabled = false;

    /**
     * Indicates whether the deployment uses a self-signed certificate.
     * <p>
     * When {@code true}, the OIDC JWK Set endpoint is accessed with a dedicated WebClient, so the
     * standard Spring Security {@link org.springframework.security.oauth2.jwt.ReactiveJwtDecoder}
     * configuration is overridden.
     */
    private boolean _usesSelfSignedCertificate = false;

    /**
     * Indicates whether the new login is enabled; the logout success handler then leaves the
     * logout to it.
     */
    private boolean _newLoginEnabled = false;

    /**
     * TTL for session check cache.
     * How long a valid session check result is cached.
     */
    private Duration _sessionCheckCacheTtl = Duration.ofMinutes(60);

    /**
     * Timeout for session check HTTP request.
     * Defaults to 3 seconds.
     */
    private Duration _sessionCheckTimeout = Duration.ofSeconds(3);

    public boolean isSubdomainsEnabled() {
        return _subdomainsEnabled;
    }

    /**
     * Binding goes through these accessors, so the underscore field names do not matter. Renaming
     * a setter changes the property key, here just.common.subdomainsEnabled.
     */
    public void setSubdomainsEnabled(final boolean subdomainsEnabled) {
        _subdomainsEnabled = subdomainsEnabled;
    }

    public boolean isUsesSelfSignedCertificate() {
        return _usesSelfSignedCertificate;
    }

    /**
     * The OAuth web client reads this flag when its refresh-scoped bean is created. The OIDC
     * decoder factory reads it on every createDecoder call.
     */
    public void setUsesSelfSignedCertificate(final boolean usesSelfSignedCertificate) {
        _usesSelfSignedCertificate = usesSelfSignedCertificate;
    }

    public boolean isNewLoginEnabled() {
        return _newLoginEnabled;
    }

    public void setNewLoginEnabled(final boolean newLoginEnabled) {
        _newLoginEnabled = newLoginEnabled;
    }

    /**
     * CaffeineCacheConfig reads this once when it builds the cache manager. A later refresh does
     * not change the expiry of the existing cache.
     */
    public Duration getSessionCheckCacheTtl() {
        return _sessionCheckCacheTtl;
    }

    public void setSessionCheckCacheTtl(final Duration sessionCheckCacheTtl) {
        _sessionCheckCacheTtl = sessionCheckCacheTtl;
    }

    public Duration getSessionCheckTimeout() {
        return _sessionCheckTimeout;
    }

    public void setSessionCheckTimeout(final Duration sessionCheckTimeout) {
        _sessionCheckTimeout = sessionCheckTimeout;
    }
}
