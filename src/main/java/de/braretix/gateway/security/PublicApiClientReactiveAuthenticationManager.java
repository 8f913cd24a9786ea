/*
 * Static factories for two opposite authorization rules, both of which inspect the scope string of
 * a JustAuthToken. The first admits only tokens whose scope holds the public prefix. The second
 * admits internal clients, tokens without scope, and tokens with API, SCIM or legacy scopes. All
 * scope tests are substring matches on the comma-joined scope.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.security.oauth2.JustLoginHelper;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authorization.AuthenticatedReactiveAuthorizationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.authorization.ReactiveAuthorizationManager;

public final class PublicApiClientReactiveAuthenticationManager<T> {
  static final String PUBLIC_API_SCOPE_PREFIX = "user:";

  // legacy scopes that are still accepted for API access
  static final Set<String> JUST_LEGACY_SCOPES =
      Set.of("USER_LOGIN", "ROLE_IMPERSONATOR", "ROLE_USER_EXPORT", "ROLE_USER_IMPORT");

  private static final Logger LOG =
      LoggerFactory.getLogger(PublicApiClientReactiveAuthenticationManager.class);

  private PublicApiClientReactiveAuthenticationManager() {
    /* private constructor to avoid instantiation */
  }

  /**
   * Denies unauthenticated requests and anything that is not a JustAuthToken. For example,
   * "user:read" is allowed and "api" is denied. An empty authentication gives no decision.
   */
  public static <T> ReactiveAuthorizationManager<T> onlyPublicClientAllowed() {
    return (authentication, object) ->
        authentication.<AuthorizationResult>map(
            auth -> {
              if (!auth.isAuthenticated() || !(auth instanceof JustAuthToken token)) {
                return new AuthorizationDecision(false);
              }

              final boolean allowed =
                  token.getScope() != null && token.getScope().contains(PUBLIC_API_SCOPE_PREFIX);
              return new AuthorizationDecision(allowed);
            });
  }

  public static <T> ReactiveAuthorizationManager<T> authenticatedButNotPublicClient() {
    final ReactiveAuthorizationManager<T> delegate =
        AuthenticatedReactiveAuthorizationManager.authenticated();
    // Authentications that are not a JustAuthToken fall through, via switchIfEmpty, to the plain
    // authenticated check.
    return (authentication, object) ->
        authentication
            .filter(JustAuthToken.class::isInstance)
            .cast(JustAuthToken.class)
            .<AuthorizationResult>map(
                token -> {
                  final var clientId = token.getClientId();
                  // requests of just clients are always allowed
                  if (clientId != null && JustLoginHelper.isJustClientId(clientId)) {
                    return new AuthorizationDecision(true);
                  }

                  // A null scope, as on login tokens, is allowed. Otherwise "api,SCIM" passes,
                  // while "user:read" fails unless it also contains a legacy scope name.
                  final boolean allowed =
                      token.getScope() == null
                          || token.getScope().contains("api")
                          || token.getScope().contains("SCIM")
                          || isLegacyScope(token.getScope());

                  if (!allowed) {
                    LOG.warn(
                        "Client {} with scope {} is not allowed to access the API.",
                        clientId,
                        token.getScope());
                  }

                  return new AuthorizationDecision(allowed);
                })
            .switchIfEmpty(delegate.authorize(authentication, object));
  }

  /**
   * Substring match, so "ROLE_USER_EXPORT,api" matches.
   */
  private static boolean isLegacyScope(final String scope) {
    return JUST_LEGACY_SCOPES.stream().anyMatch(scope::contains);
  }
}
