/*
 * Binds settings under the "just.jwt" prefix into a nested cookie object whose two durations
 * default to one day and sixty minutes.
 */
package de.braretix.gateway.security;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the JWT cookie.
 */
@ConfigurationProperties("just.jwt")
public class JustJwtProperties {
  public static final int DEFAULT_REFRESH_AGE_IN_MINUTES = 60;

  /**
   * Final and created eagerly, so getCookie never returns null and property binding can fill this
   * one instance through its setters.
   */
  private final Cookie _cookie = new Cookie();

  public Cookie getCookie() {
    return _cookie;
  }

  public static class Cookie {
    private Duration _cookieLifetime = Duration.ofDays(1);
    private Duration _cookieAgeBeforeRefresh = Duration.ofMinutes(DEFAULT_REFRESH_AGE_IN_MINUTES);

    public Duration getCookieLifetime() {
      return _cookieLifetime;
    }

    public void setCookieLifetime(final Duration cookieLifetime) {
      _cookieLifetime = cookieLifetime;
    }

    public Duration getCookieAgeBeforeRefresh() {
      return _cookieAgeBeforeRefresh;
    }

    public void setCookieAgeBeforeRefresh(final Duration cookieAgeBeforeRefresh) {
      _cookieAgeBeforeRefresh = cookieAgeBeforeRefresh;
    }
  }

}
