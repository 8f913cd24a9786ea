/*
 * Asks the auth service whether a login session is still valid, caching the answer per login id.
 * checkSession issues a GET with the login id as a query parameter and fails if no body arrives
 * within the configured timeout. invalidate only evicts the cached entry, so the next check calls
 * the service again.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.domain.login.UserLoginId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.webclient.autoconfigure.WebClientSsl;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@SuppressFBWarnings(
    value = "CT_CONSTRUCTOR_THROW",
    justification = "Spring manages lifecycle, no finalizer attack risk")
public class SessionCheckService {

  public static final String CACHE_NAME_SESSION_CHECK = "sessionCheck";

  /**
   * Bound to the "just" SSL bundle and the auth base URL, so the request path below is relative to
   * that URL.
   */
  final WebClient _webClient;
  final Duration _timeout;

  SessionCheckService(
      final WebClient.Builder webClientBuilder,
      final WebClientSsl webClientSsl,
      @Value("${just.auth.baseUrl}") final String authBaseUrl,
      final JustCommonConfigurationProperties commonConfig) {
    this._timeout = commonConfig.getSessionCheckTimeout();
    this._webClient =
        webClientBuilder
            .apply(webClientSsl.fromBundle("just"))
            .baseUrl(authBaseUrl)
            .build();
  }

  @Cacheable(cacheNames = CACHE_NAME_SESSION_CHECK, key = "#loginId")
  public Mono<Boolean> checkSession(UserLoginId loginId) {
    return _webClient
        .get()
        .uri(
            "/internal/session/check",
            builder -> builder.queryParam("loginId", loginId.toUUIDString()).build())
        .retrieve()
        .bodyToMono(Boolean.class)
        .timeout(_timeout);
  }

  /**
   * The key expression matches the one on checkSession, so the same entry is removed.
   */
  @CacheEvict(cacheNames = CACHE_NAME_SESSION_CHECK, key = "#loginId")
  public void invalidate(UserLoginId loginId) {
    // eviction is done by @CacheEvict
  }
}
