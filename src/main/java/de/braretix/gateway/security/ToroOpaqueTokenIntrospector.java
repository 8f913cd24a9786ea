/*
 * Validates opaque access tokens by calling a configured introspection endpoint with client
 * credentials, and caches each token's resolved principal for one minute. The constructor builds
 * Spring's reactive introspector and wraps it as the loader of an asynchronous Caffeine cache.
 * introspect only reads that cache, so repeated requests carrying the same token within the expiry
 * window reuse one endpoint call.
 */
package de.braretix.gateway.security;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.ReactiveOpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.introspection.SpringReactiveOpaqueTokenIntrospector;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ToroOpaqueTokenIntrospector implements ReactiveOpaqueTokenIntrospector {

    public static final Duration CACHE_EXPIRATION_DURATION = Duration.ofMinutes(1);
    private final AsyncLoadingCache<String, OAuth2AuthenticatedPrincipal> _tokenCache;

    public ToroOpaqueTokenIntrospector(@Value("${just.login.oauth2.resource.client_id}") final String clientId,
            @Value("${just.login.oauth2.resource.client_secret}") final String clientSecret,
            @Value("${just.login.oauth2.resource.check_token_endpoint}") final String checkTokenEndpoint,
            @Value("${just.login.oauth2.resource.accessTokenCache.maxSize:1000}") final int maxAccessTokenCacheSize) {
        final ReactiveOpaqueTokenIntrospector introspector = SpringReactiveOpaqueTokenIntrospector
                .withIntrospectionUri(checkTokenEndpoint).clientId(clientId).clientSecret(clientSecret).build();

        _tokenCache = Caffeine.newBuilder().expireAfterWrite(CACHE_EXPIRATION_DURATION)
                .maximumSize(maxAccessTokenCacheSize)
                .buildAsync((String token, Executor executor) -> introspector.introspect(token).toFuture());
    }

    @Override
    public Mono<OAuth2AuthenticatedPrincipal> introspect(final String token) {
        return Mono.fromCompletionStage(_tokenCache.get(token));
    }
}
