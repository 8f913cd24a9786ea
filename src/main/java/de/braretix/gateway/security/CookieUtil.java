/*
 * Writes and clears login cookies on the gateway response. addJustIdCookie adds the JWT as a
 * secure, HttpOnly, SameSite=Lax just-id cookie for the whole site, and removeJustLoginCookies
 * overwrites both login cookies with empty, expired ones.
 */
package de.braretix.gateway.security;

import java.time.Duration;

import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

public final class CookieUtil {

  public static final String JUST_ID = "just-id";
  public static final String JUST_TOKEN_HEADER = "just-token";
  private static final String JUSTAUTH_REMEMBER_ME = "remember";
  /**
   * A negative max age makes ResponseCookie leave out Max-Age, so just-id becomes a session cookie
   * that the browser drops when it closes.
   */
  private static final Duration SESSION_DURATION = Duration.ofSeconds(-1L);

  private static ResponseCookie createJustIdCookie(String jwt, Duration maxAge) {
    return ResponseCookie.from(JUST_ID, jwt)
        .httpOnly(true)
        .sameSite("Lax")
        .path("/")
        .secure(true)
        .maxAge(maxAge)
        .build();
  }

  public static ServerWebExchange addJustIdCookie(ServerWebExchange exchange, String jwt) {
    ServerHttpResponse response = exchange.getResponse();
    response.addCookie(createJustIdCookie(jwt, SESSION_DURATION));
    return exchange.mutate().response(response).build();
  }

  public static ServerWebExchange removeJustLoginCookies(ServerWebExchange exchange) {
    ServerHttpResponse response = exchange.getResponse();
    // A Max-Age of zero tells the browser to delete the cookie, and the name and path must match
    // the issued cookie, which is why just-id uses "/" and remember uses "/auth".
    response.addCookie(createJustIdCookie("", Duration.ZERO));
    response.addCookie(
        ResponseCookie.from(JUSTAUTH_REMEMBER_ME, "")
            .maxAge(Duration.ZERO)
            .httpOnly(true)
            .secure(true)
            .path("/auth")
            .build());
    return exchange.mutate().response(response).build();
  }
}
