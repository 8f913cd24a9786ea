/*
 * Reissues the just-id cookie on GET requests, except /auth/logout, once the JWT behind the
 * principal has reached a set age. The constructor fixes the lifetime and the refresh age once.
 * The filter resolves the principal and, for a JwtClaimsHolder whose request has a just-id cookie
 * and no just-token header, asks needsRefresh. If a refresh is due, it generates a refreshed JWT
 * and passes it to CookieUtil.addJustIdCookie. The chain always continues with the original
 * exchange, including for requests without a principal.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.security.AuthenticationToJwtStringConverter;
import de.braretix.gateway.security.CookieUtil;
import de.braretix.gateway.security.JustJwtProperties;
import de.braretix.jwtfilter.JwtClaimsHolder;

import java.security.Principal;
import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class RefreshJustIdCookieGatewayFilterFactory
        extends AbstractGatewayFilterFactory<AbstractGatewayFilterFactory.NameConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(RefreshJustIdCookieGatewayFilterFactory.class);

    private final AuthenticationToJwtStringConverter _converter;

    private final Duration _tokenLifetime;

    private final Duration _tokenRefreshAge;

    public RefreshJustIdCookieGatewayFilterFactory(final AuthenticationToJwtStringConverter converter,
            final JustJwtProperties jwtProperties) {
        super(NameConfig.class);
        this._converter = converter;
        this._tokenLifetime = jwtProperties.getCookie().getCookieLifetime();

        // The refresh age is the smaller of the configured age and half the lifetime rounded to
        // whole minutes. Example: a lifetime of 60 min and a configured 45 min give min(45, 30) =
        // 30. A lifetime of 25 min gives round(12.5) = 13. toMinutes truncates any seconds first.
        this._tokenRefreshAge = Duration.ofMinutes(Math.min(
                jwtProperties.getCookie().getCookieAgeBeforeRefresh().toMinutes(), Math.round(_tokenLifetime.toMinutes() / 2.0f)));

        LOG.debug("token lifetime in minutes: {}", _tokenLifetime.toMinutes());
        LOG.debug("tokens get refreshed after minutes: {}", _tokenRefreshAge.toMinutes());
    }

    @Override
    public @NonNull GatewayFilter apply(final @NonNull NameConfig config) {
        return new GatewayFilter() {
            @Override
            public @NonNull Mono<Void> filter(final @NonNull ServerWebExchange exchange, final @NonNull GatewayFilterChain chain) {
                final String path = exchange.getRequest().getPath().pathWithinApplication().value();

                // Non-GET requests and logout skip the principal lookup entirely and never get a
                // refreshed cookie.
                if (exchange.getRequest().getMethod().equals(HttpMethod.GET) && !("/auth/logout".equals(path))) {
                    return exchange.getPrincipal()
                            .map(p -> withRefreshedCookie(exchange, p))
                            .defaultIfEmpty(exchange)
                            .flatMap(chain::filter);
                } else {
                    return chain.filter(exchange);
                }
            }

            private ServerWebExchange withRefreshedCookie(final ServerWebExchange exchange,
                    final Principal p) {
                if (p instanceof JwtClaimsHolder jwtAuthentication) {

                    final boolean hasCookie = exchange.getRequest()
                            .getCookies()
                            .containsKey("just-id");

                    final boolean hasJwtHeader = exchange.getRequest()
                            .getHeaders()
                            .containsHeader("just-token");

                    // A refresh needs a just-id cookie and no just-token header. Otherwise no
                    // cookie is written.
                    if (hasCookie && !hasJwtHeader && needsRefresh(jwtAuthentication.getExpirationTime())) {
                        final String jwt = _converter.generateRefreshedJwt(jwtAuthentication);
                        CookieUtil.addJustIdCookie(exchange, jwt);
                    }
                }
                return exchange;
            }
        };
    }

    private boolean needsRefresh(final @Nullable Instant expirationTime) {
        if (expirationTime == null) {
            // Thrown inside the principal map, this becomes an error signal for the request
            // instead of a skipped refresh.
            throw new IllegalArgumentException("Jwt token does not have an expiration time.");
        }

        // This holds when the lifetime is tiny. Example: a lifetime of 1 min gives a refresh age
        // of round(0.5) = 1, so 1 <= 1 and every eligible request refreshes.
        if (_tokenLifetime.compareTo(_tokenRefreshAge) <= 0) {
            // token refresh should be done immediately
            return true;
        }

        LOG.debug("token will expire at {}", expirationTime);
        // The issue time is inferred as expiry minus the configured lifetime. Example: lifetime
        // 60, refresh age 30, expiry 10:50 and now 10:25 give creation at 9:50 and an age of 35
        // min, which is at least 30, so the cookie is refreshed.
        final Instant pointOfTokenCreation = expirationTime.minus(_tokenLifetime);
        final Duration tokenAge = Duration.between(pointOfTokenCreation, Instant.now());

        LOG.debug("token age: {}", tokenAge.toMinutes());
        LOG.debug("token age to refresh: {}", _tokenRefreshAge.toMinutes());

        return tokenAge.compareTo(_tokenRefreshAge) >= 0;
    }
}
