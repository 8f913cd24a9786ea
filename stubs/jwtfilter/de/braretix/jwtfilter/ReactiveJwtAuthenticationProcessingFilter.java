// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// WebFilter that authenticates requests by a JWT from the just-token header or just-id cookie.
package de.braretix.jwtfilter;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.util.Objects;
import java.util.function.Function;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher.MatchResult;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Takes the token from the just-token header, else from the just-id cookie. The cookie alone is
 * used only on requests matching the cookie-only matcher, GET/HEAD requests and requests with
 * "X-Requested-With: XMLHttpRequest". Without a usable token the chain goes on unauthenticated;
 * a rejected token goes to the failure handler and stops the chain.
 */
public class ReactiveJwtAuthenticationProcessingFilter implements WebFilter {

    private static final Logger LOG = LoggerFactory.getLogger(ReactiveJwtAuthenticationProcessingFilter.class);

    private static final String TOKEN_HEADER = "just-token";

    private static final String TOKEN_COOKIE = "just-id";

    private static final String REQUESTED_WITH_HEADER = "X-Requested-With";

    private static final String XML_HTTP_REQUEST = "XMLHttpRequest";

    private static final ServerWebExchangeMatcher MATCH_NOTHING = exchange -> MatchResult.notMatch();

    private final JwtVerifier _verifier;

    private final ServerAuthenticationFailureHandler _failureHandler;

    private ServerWebExchangeMatcher _cookieOnlyMatcher = MATCH_NOTHING;

    private ServerWebExchangeMatcher _ignoreMatcher = MATCH_NOTHING;

    public ReactiveJwtAuthenticationProcessingFilter(final JwtVerifier verifier,
            final ServerAuthenticationFailureHandler failureHandler) {
        _verifier = Objects.requireNonNull(verifier, "verifier");
        _failureHandler = Objects.requireNonNull(failureHandler, "failureHandler");
    }

    /**
     * Checks the JWT authentication further. The default returns it unchanged. An error ends the
     * request in the failure handler; an empty result lets it go on unauthenticated.
     */
    protected ReactiveAuthenticationManager getAuthenticationManager() {
        return Mono::just;
    }

    public void applyAllowCookieOnlyVerificationMatcher(final ServerWebExchangeMatcher matcher) {
        _cookieOnlyMatcher = Objects.requireNonNull(matcher, "matcher");
    }

    public void applyIgnoreFilterMatcher(final ServerWebExchangeMatcher matcher) {
        _ignoreMatcher = Objects.requireNonNull(matcher, "matcher");
    }

    @Override
    public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
        return _ignoreMatcher.matches(exchange)
                .flatMap(ignore -> ignore.isMatch() ? chain.filter(exchange) : authenticateAndContinue(exchange, chain));
    }

    private Mono<Void> authenticateAndContinue(final ServerWebExchange exchange, final WebFilterChain chain) {
        // The next step is chosen first and run afterwards, so errors from the rest of the chain
        // never reach the failure handler.
        return resolveToken(exchange)
                .flatMap(this::authenticate)
                .map(auth -> chain.filter(exchange)
                        .contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth)))
                .onErrorResume(AuthenticationException.class, e -> Mono.just(
                        _failureHandler.onAuthenticationFailure(new WebFilterExchange(exchange, chain), e)))
                .defaultIfEmpty(Mono.defer(() -> chain.filter(exchange)))
                .flatMap(Function.identity());
    }

    private Mono<Authentication> authenticate(final String token) {
        return Mono.fromCallable(() -> createAuthentication(token))
                .flatMap(auth -> getAuthenticationManager().authenticate(auth));
    }

    private JwtAuthenticationToken createAuthentication(final String token) {
        try {
            return new JwtAuthenticationToken(
                    _verifier.verify(new JwtVerificationConstraintBuilder().withRequireSubject(), token), token);
        } catch (final InvalidJwtException | JwtKeyLoadingException | MalformedClaimException e) {
            LOG.debug("JWT rejected: {}", e.getMessage());
            throw new BadCredentialsException("Invalid JWT", e);
        }
    }

    private Mono<String> resolveToken(final ServerWebExchange exchange) {
        final ServerHttpRequest request = exchange.getRequest();
        final String header = request.getHeaders().getFirst(TOKEN_HEADER);
        if (StringUtils.hasText(header)) {
            return Mono.just(header);
        }
        final HttpCookie cookie = request.getCookies().getFirst(TOKEN_COOKIE);
        if (cookie == null || !StringUtils.hasText(cookie.getValue())) {
            return Mono.empty();
        }
        final String token = cookie.getValue();
        if (isCookieAllowedByRequest(request)) {
            return Mono.just(token);
        }
        return _cookieOnlyMatcher.matches(exchange)
                .filter(MatchResult::isMatch)
                .map(match -> token);
    }

    private static boolean isCookieAllowedByRequest(final ServerHttpRequest request) {
        final HttpMethod method = request.getMethod();
        return HttpMethod.GET.equals(method)
                || HttpMethod.HEAD.equals(method)
                || XML_HTTP_REQUEST.equals(request.getHeaders().getFirst(REQUESTED_WITH_HEADER));
    }
}
