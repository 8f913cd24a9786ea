/*
 * Supplies a per-request authentication manager that chains opaque-token introspection with
 * JustAuthenticationManager. The bearer token is first extracted from the request. Only when one
 * is present does the introspecting manager run, and its result is then converted into a
 * JustAuthToken. Requests without a bearer token end with an empty result.
 */
package de.braretix.gateway.security;

import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.ReactiveAuthenticationManagerResolver;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.OpaqueTokenReactiveAuthenticationManager;
import org.springframework.security.oauth2.server.resource.web.server.authentication.ServerBearerTokenAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class JustAuthenticationManagerResolver
    implements ReactiveAuthenticationManagerResolver<ServerWebExchange> {

  private final JustAuthenticationManager _justAuthenticationManager;

  /**
   * Introspects opaque tokens through the injected introspector and emits the
   * BearerTokenAuthentication that JustAuthenticationManager converts.
   */
  private final ReactiveAuthenticationManager _toroTokenManager;

  private final ServerAuthenticationConverter _tokenConverter =
      new ServerBearerTokenAuthenticationConverter();

  public JustAuthenticationManagerResolver(
      final JustAuthenticationManager justAuthenticationManager,
      final JustAuthOpaqueTokenIntrospector justAuthOpaqueTokenIntrospector) {
    this._justAuthenticationManager = justAuthenticationManager;
    this._toroTokenManager = new OpaqueTokenReactiveAuthenticationManager(justAuthOpaqueTokenIntrospector);
  }

  @Override
  public Mono<ReactiveAuthenticationManager> resolve(final ServerWebExchange exchange) {
    // The lambda captures this exchange, so each request gets its own manager. The extracted token
    // only gates the chain; the authentication passed in is what gets introspected.
    ReactiveAuthenticationManager manager =
        authentication ->
            _tokenConverter
                .convert(exchange)
                .filter(BearerTokenAuthenticationToken.class::isInstance)
                .cast(BearerTokenAuthenticationToken.class)
                .map(BearerTokenAuthenticationToken::getToken)
                .flatMap((token) -> Mono.just(_toroTokenManager))
                .flatMap(
                    (tokenManager) ->
                        tokenManager.authenticate(authentication).flatMap(_justAuthenticationManager::authenticate));
    // manager is never null here, so the Mono emits it.
    return Mono.justOrEmpty(manager);
  }
}
