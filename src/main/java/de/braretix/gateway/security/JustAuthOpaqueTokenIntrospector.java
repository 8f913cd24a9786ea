/*
 * Validates opaque OAuth2 access tokens against a remote check-token endpoint and caches the
 * outcome per token. introspect looks the raw token up in a Caffeine cache, and on a miss
 * loadAndCache builds a replaying Mono from the Spring introspector that createMtlsIntrospector
 * set up.
 */
package de.braretix.gateway.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.webclient.autoconfigure.WebClientSsl;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.ReactiveOpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.introspection.SpringReactiveOpaqueTokenIntrospector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Slf4j
public final class JustAuthOpaqueTokenIntrospector implements ReactiveOpaqueTokenIntrospector {

  /**
   * A cached result is reused for at most one minute after it is written, so a token revoked at
   * the endpoint can still be accepted for up to that long.
   */
  private static final Duration CACHE_EXPIRATION_DURATION = Duration.ofMinutes(1);
  /**
   * The cache holds Monos rather than principals, so concurrent requests with the same token share
   * one remote call.
   */
  private final Cache<String, Mono<OAuth2AuthenticatedPrincipal>> _tokenCache;
  private final ReactiveOpaqueTokenIntrospector _delegate;

  public JustAuthOpaqueTokenIntrospector(
      @Value("${just.login.oauth2.resource.client_id}") String clientId,
      @Value("${just.login.oauth2.resource.client_secret}") String clientSecret,
      @Value("${just.login.oauth2.resource.check_token_endpoint}") String checkTokenEndpoint,
      @Value("${just.login.oauth2.resource.accessTokenCache.maxSize:1000}")
          int maxAccessTokenCacheSize,
      WebClientSsl webClientSsl,
      WebClient.Builder webClientBuilder)
      throws SSLException {

    _delegate = createMtlsIntrospector(clientId, clientSecret, checkTokenEndpoint, webClientSsl, webClientBuilder);
    _tokenCache =
        Caffeine.newBuilder()
            .expireAfterWrite(CACHE_EXPIRATION_DURATION)
            .maximumSize(maxAccessTokenCacheSize)
            .build();
  }

  @Nonnull
  private ReactiveOpaqueTokenIntrospector createMtlsIntrospector(String clientId, String clientSecret, String checkTokenEndpoint, WebClientSsl webClientSsl, WebClient.Builder webClientBuilder) {
    // Every introspection call sends the client id and secret as Basic auth and uses the "just"
    // SSL bundle for the TLS connection.
    WebClient webClient = webClientBuilder.defaultHeaders(h -> h.setBasicAuth(clientId, clientSecret))
        .apply(webClientSsl.fromBundle("just"))
        .build();
    return new SpringReactiveOpaqueTokenIntrospector(checkTokenEndpoint, webClient);
  }

  @Override
  public Mono<OAuth2AuthenticatedPrincipal> introspect(String token) {
    return _tokenCache.get(token, this::loadAndCache);
  }

  private Mono<OAuth2AuthenticatedPrincipal> loadAndCache(String token) {
    // cache() makes the Mono replay its first result; because it would also replay an error,
    // doOnError evicts the entry so the next request with that token retries.
    return _delegate.introspect(token)
        .cache()
        .doOnError(e -> _tokenCache.invalidate(token))
        .doOnError(
            e -> log.warn("Error during introspection. token: {}, error: {}", maskToken(token),
                e.getMessage()));
  }

  private static String maskToken(String token) {
    // Tokens longer than eight characters show only their first and last four characters, e.g. a
    // 20-character token becomes "abcd...wxyz", and shorter ones are fully replaced.
    return token.length() > 8 ? token.substring(0, 4) + "..." + token.substring(
        token.length() - 4) : "[redacted]";
  }
}
