/*
 * Wraps an already authenticated Spring Security token and adds the resolved principal id, an
 * optional tenant, an optional login id and a scope string. The wrapped token still supplies the
 * authorities, credentials and principal, so authorization sees the same grants as it would on the
 * original. getClientId reads a client id back out of the wrapped token, and where it looks
 * depends on the token's concrete type. JustAuthenticationManager builds these tokens after
 * introspection or login.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.ids.TenantId;

import java.util.ArrayList;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Equality also covers the superclass state, such as authorities, details and the authenticated
 * flag, not just the fields declared here.
 */
@EqualsAndHashCode(callSuper = true)
public class JustAuthToken extends AbstractAuthenticationToken {

  private static final long serialVersionUID = 1L;

  /**
   * The runtime type of this token decides how getClientId finds the client id.
   */
  private final AbstractAuthenticationToken _wrappedToken;

  private final PrincipalId _principalId;

  /**
   * Null when the token carries no tenant claim.
   */
  private final @Nullable TenantId _tenantId;

  private final @Nullable UserLoginId _userLoginId;

  /**
   * Scopes joined with commas, for example "api,SCIM". It is null for login tokens and when the
   * token had no scope collection.
   */
  private final @Nullable String _scope;

  public JustAuthToken(
      PrincipalId principalId,
      @Nullable TenantId tenantId,
      AbstractAuthenticationToken token,
      @Nullable String scope,
      @Nullable UserLoginId userLoginId) {
    // Authorities come from the wrapped token, so role checks behave as they would on the
    // original.
    super(token.getAuthorities());
    this._principalId = principalId;
    this._tenantId = tenantId;
    this._wrappedToken = token;
    this._userLoginId = userLoginId;
    this._scope = scope;
    // Marked authenticated without any further check, so it must only be built from a token that
    // has already been validated.
    this.setAuthenticated(true);
  }

  /**
   * Bearer and JWT tokens give their first audience. An OAuth2 login token gives its
   * registration's client id. An authorized OAuth2 token only carries the registration id, which
   * is returned in its place. Any other type gives null.
   */
  public @Nullable String getClientId() {
    if (_wrappedToken instanceof BearerTokenAuthentication token) {
      return getClientIdFromAudience(token.getTokenAttributes());
    } else if (_wrappedToken instanceof JwtAuthenticationToken jwt) {
      return getClientIdFromAudience(jwt.getTokenAttributes());
    } else if (_wrappedToken instanceof OAuth2LoginAuthenticationToken oauth2Login) {
      return oauth2Login.getClientRegistration().getClientId();
    } else if (_wrappedToken instanceof OAuth2AuthenticationToken token) {
      return token.getAuthorizedClientRegistrationId();
    }
    return null;
  }

  private static @Nullable String getClientIdFromAudience(
      final Map<String, Object> tokenAttributes) {
    // aud may be a list or a single string, so ["app-a","app-b"] gives "app-a". Only an ArrayList
    // counts as a list; an empty list or any other type gives null.
    Object aud = tokenAttributes.get("aud");
    if (aud instanceof ArrayList<?> list && !list.isEmpty()) {
      return list.get(0).toString();
    } else if (aud instanceof String audString) {
      return audString;
    }
    return null;
  }

  @Override
  public @Nullable Object getCredentials() {
    return _wrappedToken.getCredentials();
  }

  @Override
  public @Nullable Object getPrincipal() {
    return _wrappedToken.getPrincipal();
  }

  public @Nullable TenantId getTenantId() {
    return this._tenantId;
  }

  public PrincipalId getPrincipalId() {
    return this._principalId;
  }

  public @Nullable UserLoginId getUserLoginId() {
    return _userLoginId;
  }

  public @Nullable String getScope() {
    return _scope;
  }
}
