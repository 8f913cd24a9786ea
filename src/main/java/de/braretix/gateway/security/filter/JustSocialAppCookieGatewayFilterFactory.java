/*
 * A gateway filter that, for authenticated app requests, swaps in an exchange carrying a fresh
 * just-id cookie. The JWT comes from the converter. The filter resolves the principal and, when
 * the conditions hold, continues the chain with the exchange returned by CookieUtil. Otherwise the
 * original exchange continues unchanged. An existing cookie only counts as usable if it verifies
 * with a subject and a login_id claim.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.security.AuthenticationToJwtStringConverter;
import de.braretix.gateway.security.CookieUtil;
import de.braretix.gateway.security.JustAuthToken;
import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.security.Principal;
import java.time.Duration;
import java.time.Instant;
import java.util.regex.Pattern;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.http.HttpCookie;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Adds the just-id cookie if:
 * <ul>
 * <li>the user is authenticated and
 * <li>the user agent comes from the JustSocial app and
 * <li>the request has no valid just-id cookie, or one that expires within the next hour
 * </ul>
 */
@Component
public class JustSocialAppCookieGatewayFilterFactory
        extends AbstractGatewayFilterFactory<AbstractGatewayFilterFactory.NameConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(JustSocialAppCookieGatewayFilterFactory.class);

    /**
     * matches() must cover the whole string, so the surrounding .* make this a test for
     * "JustSocial/" anywhere in the user agent.
     */
    private static final Pattern JUST_SOCIAL_APP_USER_AGENT_PATTERN = Pattern.compile(".*JustSocial/.*");

    private final AuthenticationToJwtStringConverter _converter;
    private final JwtVerifier _jwtVerifier;

    public JustSocialAppCookieGatewayFilterFactory(final AuthenticationToJwtStringConverter converter,
            final JwtVerifier jwtVerifier) {
        super(NameConfig.class);
        this._converter = converter;
        this._jwtVerifier = jwtVerifier;
    }

    @Override
    public GatewayFilter apply(final NameConfig config) {
        return new GatewayFilter() {
            @Override
            public Mono<Void> filter(final ServerWebExchange exchange, final GatewayFilterChain chain) {
                // defaultIfEmpty keeps anonymous requests going down the chain with the unchanged
                // exchange.
                return exchange.getPrincipal()
                        .map(p -> withJustIdCookie(exchange, p))
                        .defaultIfEmpty(exchange)
                        .flatMap(chain::filter);
            }

            private ServerWebExchange withJustIdCookie(final ServerWebExchange exchange, final Principal p) {
                // The conditions short-circuit, so the cookie is only verified for JustAuthToken
                // principals whose user agent is the app.
                if (p instanceof JustAuthToken token
                        && isJustSocialApp(exchange)
                        && hasNoOrOldCookie(exchange)) {
                    final String jwt = _converter.convert(token);
                    // If the converter yields no JWT, the request proceeds without a new cookie.
                    if (jwt != null) {
                        return CookieUtil.addJustIdCookie(exchange, jwt);
                    }
                }
                return exchange;
            }
        };
    }

    private boolean hasNoOrOldCookie(final ServerWebExchange exchange) {
        // Only the first just-id cookie is examined.
        final HttpCookie existingCookie = exchange.getRequest().getCookies().getFirst("just-id");
        if (existingCookie == null) {
            return true;
        }

        final JwtVerificationConstraintBuilder constraintBuilder =
                new JwtVerificationConstraintBuilder().withRequireSubject().withRequiredClaim("login_id");

        try {
            // Verification failures, key-loading failures and malformed claims all fall into the
            // catch and count as "no usable cookie", so a new one is issued.
            final JwtClaims claims = _jwtVerifier.verify(constraintBuilder, existingCookie.getValue());
            // if the cookie would be outdated in the next hour
            final Instant minimumExpirationTime = Instant.now().plus(Duration.ofHours(1));
            // Example: a cookie expiring in 30 minutes is earlier than now plus 1h, so it is
            // replaced. One expiring in 2 hours is kept.
            return claims.getExpirationTime().getValueInMillis() < minimumExpirationTime.toEpochMilli();
        } catch (final InvalidJwtException | JwtKeyLoadingException | MalformedClaimException e) {
            LOG.debug("got invalid just-id cookie from authenticated Just Social App", e);
            return true;
        }
    }

    public static boolean isJustSocialApp(final ServerWebExchange exchange) {
        // Every User-Agent value is tested. With no such header the list is empty and the result
        // is false.
        return exchange.getRequest().getHeaders().getOrEmpty("User-Agent").stream()
                .anyMatch(userAgent -> JUST_SOCIAL_APP_USER_AGENT_PATTERN.matcher(userAgent).matches());
    }
}
