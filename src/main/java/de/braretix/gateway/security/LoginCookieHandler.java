/*
 * After a successful login, converts the authentication into a JustAuthToken, turns that into a
 * JWT string and stores it in a cookie on the response. If the result is not a JustAuthToken, or
 * converts to null, the response gets no cookie.
 */
package de.braretix.gateway.security;

import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Service
public class LoginCookieHandler implements ServerAuthenticationSuccessHandler {

  private final JustAuthenticationManager _manager;

  private final AuthenticationToJwtStringConverter _converter;

  public LoginCookieHandler(
      final JustAuthenticationManager manager,
      final AuthenticationToJwtStringConverter converter) {
    this._manager = manager;
    this._converter = converter;
  }

  /**
   * On success this completes without a value, because the cookie is set as a side effect inside
   * flatMap. An error from authenticate, such as an unrecognised registration, propagates to the
   * caller.
   */
  public Mono<Void> onAuthenticationSuccess(
      WebFilterExchange webFilterExchange, Authentication originalAuthentication) {
    final Mono<Authentication> convertedAuthentication =
        _manager.authenticate(originalAuthentication);

    return convertedAuthentication
        .filter(auth -> auth instanceof JustAuthToken)
        .cast(JustAuthToken.class)
        .map(_converter::convert)
        .filter(Objects::nonNull)
        .flatMap(
            jwt -> {
              CookieUtil.addJustIdCookie(webFilterExchange.getExchange(), jwt);
              return Mono.empty();
            });
  }

  public static ServerWebExchange removeJustLoginCookies(ServerWebExchange exchange) {
    return CookieUtil.removeJustLoginCookies(exchange);
  }
}
