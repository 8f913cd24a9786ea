/*
 * Handles a successful logout by sending the browser to the identity provider's end-session
 * endpoint when one can be determined. Unless the new-login flag is set, it reads a "login_id"
 * claim from a JWT authentication, loads the matching stored login and deletes it. It then builds
 * the provider's end-session URI, carrying the stored id token and a return address on the
 * gateway's /just/loggedOut page. If any step yields nothing (no JWT, no claim, no stored login,
 * no registration, no end_session_endpoint metadata), the default redirect handler runs instead.
 * With the flag set, the handler completes without writing a redirect.
 */
package de.braretix.gateway.security.oauth2;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.domain.login.UserLogin;
import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.domain.login.UserLoginRepository;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.jspecify.annotations.Nullable;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.web.server.DefaultServerRedirectStrategy;
import org.springframework.security.web.server.ServerRedirectStrategy;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.logout.RedirectServerLogoutSuccessHandler;
import org.springframework.security.web.server.authentication.logout.ServerLogoutSuccessHandler;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

public class JustServerLogoutSuccessHandler implements ServerLogoutSuccessHandler {

  /**
   * Sends the end-session redirect built by getOIDCLogoutUri.
   */
  private final ServerRedirectStrategy _redirectStrategy = new DefaultServerRedirectStrategy();
  /**
   * Fallback used only when no end-session URI could be built.
   */
  private final RedirectServerLogoutSuccessHandler _defaultLogoutSuccessHandler =
      new RedirectServerLogoutSuccessHandler();

  private final ReactiveClientRegistrationRepository _clientRegistrationRepository;
  private final UserLoginRepository _userLoginRepository;
  private final JustCommonConfigurationProperties _commonConfig;

  public JustServerLogoutSuccessHandler(
      final ReactiveClientRegistrationRepository clientRegistrationRepository,
      final UserLoginRepository userLoginRepository,
      final JustCommonConfigurationProperties commonConfig) {

    _userLoginRepository = userLoginRepository;
    _clientRegistrationRepository = clientRegistrationRepository;
    _commonConfig = commonConfig;
  }

  @Override
  public Mono<Void> onLogoutSuccess(
      final WebFilterExchange exchange, final Authentication authentication) {

    if (!_commonConfig.isNewLoginEnabled()) {
      return Mono.just(authentication)
          .transform(this::extractUserLoginId)
          .flatMap(_userLoginRepository::findById)
          .doOnSuccess(this::deleteUserLogin)
          .flatMap(userLogin -> getOIDCLogoutUri(userLogin, exchange))
          .switchIfEmpty(
              _defaultLogoutSuccessHandler.onLogoutSuccess(exchange, authentication).then(Mono.empty()))
          .flatMap(oidcLogoutUri -> _redirectStrategy.sendRedirect(exchange.getExchange(), oidcLogoutUri));
    } else {
      return Mono.empty();
    }
  }

  private void deleteUserLogin(final @Nullable UserLogin userLogin) {

    if (userLogin != null) {
      // The delete is subscribed separately and not awaited, so the redirect does not wait for it
      // and a delete error does not reach this chain; without the subscribe it would never run.
      _userLoginRepository.delete(userLogin).subscribe();
    }
  }

  private Mono<UserLoginId> extractUserLoginId(final Mono<Authentication> authentication) {

    return authentication
        .filter(JwtAuthenticationToken.class::isInstance)
        .map(JwtAuthenticationToken.class::cast)
        .map(JwtAuthenticationToken::getCustomJwtClaims)
        .filter(claims -> claims.containsKey("login_id"))
        .mapNotNull(claims -> (String) claims.get("login_id"))
        .map(UserLoginId::parse);
  }

  private Mono<URI> getOIDCLogoutUri(
      final UserLogin userLogin, final WebFilterExchange exchange) {

    // An unknown registration id or a provider without an end-session endpoint yields empty, which
    // leads to the default handler.
    return _clientRegistrationRepository
        .findByRegistrationId(userLogin.getRegistrationId())
        .flatMap(this::endSessionEndpoint)
        .map(
            endSessionEndpoint -> {
              String idToken = userLogin.getIdToken();
              URI postLogoutRedirectUri = postLogoutRedirectUri(exchange.getExchange().getRequest());

              return endpointUri(endSessionEndpoint, idToken, postLogoutRedirectUri);
            });
  }

  private Mono<URI> endSessionEndpoint(final ClientRegistration clientRegistration) {

    Object endSessionEndpoint =
        clientRegistration.getProviderDetails().getConfigurationMetadata().get("end_session_endpoint");

    if (endSessionEndpoint == null) {

      return Mono.empty();
    }

    // URI.create throws IllegalArgumentException on a malformed value, which errors the logout
    // chain instead of falling back.
    return Mono.just(URI.create(endSessionEndpoint.toString()));
  }

  private URI endpointUri(
      final URI endSessionEndpoint,
      final @Nullable String idToken,
      final @Nullable URI postLogoutRedirectUri) {

    UriComponentsBuilder builder = UriComponentsBuilder.fromUri(endSessionEndpoint);

    // Each parameter is added only when present; with neither, the endpoint is returned unchanged
    // apart from encoding.
    if (idToken != null) {
      builder.queryParam("id_token_hint", idToken);
    }

    if (postLogoutRedirectUri != null) {
      builder.queryParam("post_logout_redirect_uri", postLogoutRedirectUri);
    }

    return builder.encode(StandardCharsets.UTF_8).build().toUri();
  }

  private URI postLogoutRedirectUri(final ServerHttpRequest request) {

    // Keeps the scheme, host and port of the incoming request but replaces the path with the
    // context path and drops query and fragment. For example, a logout request to /ctx/logout?x=1
    // yields a base ending in /ctx.
    UriComponents uriComponents = UriComponentsBuilder
        .fromUri(request.getURI())
        .replacePath(request.getPath().contextPath().value())
        .replaceQuery(null)
        .fragment(null)
        .build();

    // Appends the path that LoginLogoutController.loggedOut serves, so the provider returns the
    // user to the logged-out page under the same host and context path.
    return UriComponentsBuilder
        .fromUriString("{baseUrl}/just/loggedOut")
        .buildAndExpand(Collections.singletonMap("baseUrl", uriComponents.toUriString()))
        .toUri();
  }
}
