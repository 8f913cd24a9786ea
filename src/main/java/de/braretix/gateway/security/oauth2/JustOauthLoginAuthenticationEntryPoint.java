/*
 * Decides how a request that failed authentication, or was never authenticated, is answered.
 * Custom login errors and most OAuth2 errors clear the login cookies and the session, then
 * redirect to /oauth2/login with an error code. A missing authorization request gets the same
 * cleanup but restarts login instead. All other cases use a delegating entry point: it redirects
 * direct browser page requests to the desktop registration's authorization endpoint and gives
 * everything else a bearer-token challenge. With subdomains enabled, main-domain requests not
 * coming from an /auth/ page are sent to /moved.html.
 */
package de.braretix.gateway.security.oauth2;

import de.braretix.gateway.converter.StringToErrorCodeConverter;
import de.braretix.gateway.security.ErrorCode;
import de.braretix.gateway.security.JustAuthenticationException;
import de.braretix.gateway.security.LoginCookieHandler;
import de.braretix.gateway.security.TenantSubdomainService;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.server.resource.web.server.BearerTokenServerAuthenticationEntryPoint;
import org.springframework.security.web.server.DelegatingServerAuthenticationEntryPoint;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationEntryPoint;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.MediaTypeServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher.MatchResult;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;

@RefreshScope
@Service
public class JustOauthLoginAuthenticationEntryPoint implements ServerAuthenticationEntryPoint {

    public static final String OAUTH_2_LOGIN_PAGE = "/oauth2/login";
    /**
     * Static, so it is built at class load and is ready before the constructor passes it, through
     * createAuthenticationEntryPoint, into the delegate matcher.
     */
    private static final ServerWebExchangeMatcher DIRECT_BROWSER_ACCESS_MATCHER = createDirectBrowserAccessMatcher();

    private final TenantSubdomainService _tenantSubdomainService;
    private final boolean _subdomainsEnabled;
    private final ServerAuthenticationEntryPoint _defaultEntryPoint;

    JustOauthLoginAuthenticationEntryPoint(final TenantSubdomainService tenantSubdomainService,
                                           @Value("${just.common.subdomainsEnabled}") final boolean subdomainsEnabled,
                                           final JustLoginClients justLoginClients) {
        _tenantSubdomainService = tenantSubdomainService;
        _subdomainsEnabled = subdomainsEnabled;
        // For registration id "just-auth-login" this gives
        // "/oauth2/authorization/just-auth-login". That is Spring Security's default path for
        // starting an OAuth2 login with that registration.
        _defaultEntryPoint = createAuthenticationEntryPoint(
                "/oauth2/authorization/" + justLoginClients.getJustAuthDesktopClient().getRegistrationId()
        );
    }

    @NullMarked
    @Override
    public Mono<Void> commence(final ServerWebExchange exchange, final AuthenticationException ex) {
        // The custom exception is tested before the OAuth2 one. Its ErrorCode's toString text
        // becomes the code shown on the login page.
        if (ex instanceof JustAuthenticationException justAuthenticationException) {
            String errorCode = justAuthenticationException.getErrorCode().toString();
            return logoutAndRedirectToErrorPage(exchange, ex, errorCode);
        } else if (ex instanceof OAuth2AuthenticationException oAuth2AuthenticationException) {
            // The converted ErrorCode is used only to spot the missing-authorization-request case.
            // For every other result, the raw OAuth2 error code string goes into the redirect, not
            // the converted value.
            String errorCode = oAuth2AuthenticationException.getError().getErrorCode();
            var error = new StringToErrorCodeConverter().convert(errorCode);
            if (error == ErrorCode.AUTHORIZATION_REQUEST_NOT_FOUND) {
                // When the stored authorization request cannot be found, the login flow is started
                // again on the cleaned exchange instead of showing an error page.
                return logout(exchange)
                        .flatMap(cleanedExchange -> getEntryPoint(cleanedExchange)
                                .flatMap(entryPoint -> entryPoint.commence(cleanedExchange, ex)));
            }
            return logoutAndRedirectToErrorPage(exchange, ex, errorCode);
        }
        // Any other exception type is routed to the chosen entry point without clearing cookies or
        // the session.
        return getEntryPoint(exchange).flatMap(entryPoint -> entryPoint.commence(exchange, ex));
    }

    /**
     * With subdomains disabled, the default entry point is always used. With them enabled, a
     * request that has a subdomain gets the default. A request without one gets the main-domain
     * choice. The defaultIfEmpty argument is built eagerly on each call, but it is only used when
     * the subdomain lookup is empty.
     */
    private Mono<ServerAuthenticationEntryPoint> getEntryPoint(final ServerWebExchange exchange) {
        if (_subdomainsEnabled) {
            return _tenantSubdomainService
                    .getSubdomain(exchange.getRequest())
                    .map(subdomain -> _defaultEntryPoint)
                    .defaultIfEmpty(getMainDomainEntryPoint(exchange));
        } else {
            return Mono.just(_defaultEntryPoint);
        }
    }

    private ServerAuthenticationEntryPoint getMainDomainEntryPoint(final ServerWebExchange exchange) {
        // Example: a referer whose path is "/auth/login" keeps the login redirect, while one whose
        // path is "/app/home" leads to /moved.html. A missing referer skips the URI parsing
        // entirely.
        String referer = exchange.getRequest().getHeaders().getFirst(HttpHeaders.REFERER);
        // A request coming from a page under /auth/ on the main domain still goes to login. Other
        // main-domain requests, and those with a malformed referer, go to /moved.html.
        try {
            if (StringUtils.isNotEmpty(referer) && Strings.CS.startsWith(new URI(referer).getPath(), "/auth/")) {
                return _defaultEntryPoint;
            }
        } catch (URISyntaxException e) {
            // no page under /auth/
        }
        return new RedirectServerAuthenticationEntryPoint("/moved.html");
    }

    private Mono<Void> logoutAndRedirectToErrorPage(final ServerWebExchange exchange, final AuthenticationException ex,
                                                    final String errorCode) {
        // Spaces are replaced before encoding so they become underscores rather than "+". The rest
        // is percent-encoded for the query string. For example, "a&b c" becomes "a%26b_c".
        String cleanErrorCode = URLEncoder.encode(errorCode.replace(' ', '_'), StandardCharsets.UTF_8);
        RedirectServerAuthenticationEntryPoint redirect = new RedirectServerAuthenticationEntryPoint(
                "/oauth2/login?errorCode=" + cleanErrorCode
        );
        // The logout runs before the redirect, so the session is already invalidated and the
        // cookie removals are in place when the redirect response is written.
        return logout(exchange)
                .flatMap(cleanedExchange -> redirect.commence(cleanedExchange, ex));
    }

    private Mono<ServerWebExchange> logout(final ServerWebExchange exchange) {
        // The session is read from the incoming exchange, but the exchange returned by the cookie
        // handler is what every later step uses. thenReturn emits it once invalidation completes,
        // even if getSession yields nothing.
        ServerWebExchange cleanedExchange = LoginCookieHandler.removeJustLoginCookies(exchange);
        return exchange
                .getSession()
                .flatMap(WebSession::invalidate)
                .thenReturn(cleanedExchange);
    }

    /**
     * Delegates are checked in list order, and the first match wins. With a non-null path, direct
     * browser page requests are redirected to that path. Everything that does not match falls
     * through to the bearer-token entry point.
     */
    private DelegatingServerAuthenticationEntryPoint createAuthenticationEntryPoint(final @Nullable String idpLoginPage) {
        List<DelegatingServerAuthenticationEntryPoint.DelegateEntry> delegateEntryPoints = new ArrayList<>();
        if (idpLoginPage != null) {
            // The login page itself is excluded, so error redirects that land on /oauth2/login are
            // not turned into another authorization redirect.
            ServerWebExchangeMatcher loginPageMatcher = new PathPatternParserServerWebExchangeMatcher(OAUTH_2_LOGIN_PAGE);
            ServerWebExchangeMatcher matcher = new AndServerWebExchangeMatcher(
                    DIRECT_BROWSER_ACCESS_MATCHER,
                    new NegatedServerWebExchangeMatcher(loginPageMatcher)
            );
            RedirectServerAuthenticationEntryPoint entryPoint = new RedirectServerAuthenticationEntryPoint(idpLoginPage);
            delegateEntryPoints.add(new DelegatingServerAuthenticationEntryPoint.DelegateEntry(matcher, entryPoint));
        }
        // Answers with 401 and a Bearer WWW-Authenticate challenge, which suits API and XHR
        // clients rather than a browser redirect.
        ServerAuthenticationEntryPoint bearerTokenEntryPoint = new BearerTokenServerAuthenticationEntryPoint();
        DelegatingServerAuthenticationEntryPoint delegatingEntryPoint = new DelegatingServerAuthenticationEntryPoint(delegateEntryPoints);
        delegatingEntryPoint.setDefaultEntryPoint(bearerTokenEntryPoint);
        return delegatingEntryPoint;
    }

    /**
     * Creates a composite matcher for requests made directly by a browser: accepting HTML or plain text,
     * not sent via XMLHttpRequest and not targeting an API or GraphQL path.
     *
     * @return a {@link ServerWebExchangeMatcher}
     */
    private static ServerWebExchangeMatcher createDirectBrowserAccessMatcher() {
        MediaTypeServerWebExchangeMatcher htmlMatcher = new MediaTypeServerWebExchangeMatcher(
                MediaType.APPLICATION_XHTML_XML, MediaType.TEXT_HTML, MediaType.TEXT_PLAIN);
        htmlMatcher.setIgnoredMediaTypes(Collections.singleton(MediaType.ALL));
        ServerWebExchangeMatcher xhrMatcher = exchange -> {
            // Matches only when one of the X-Requested-With values is exactly "XMLHttpRequest". A
            // missing header yields an empty list, so it does not match.
            if (exchange.getRequest().getHeaders().getOrEmpty("X-Requested-With").contains("XMLHttpRequest")) {
                return MatchResult.match();
            }
            return MatchResult.notMatch();
        };
        ServerWebExchangeMatcher notXhrMatcher = new NegatedServerWebExchangeMatcher(xhrMatcher);
        ServerWebExchangeMatcher notApiMatcher = new NegatedServerWebExchangeMatcher(exchange -> {
            // This is a plain substring test on the path. "/x/api/y" counts as an API path, but
            // "/api" or "/graphql" without a trailing slash does not.
            String path = exchange.getRequest().getURI().getPath();
            return path.contains("/graphql/") || path.contains("/api/") ? MatchResult.match() : MatchResult.notMatch();
        });
        // All three conditions must match for a request to count as direct browser access.
        return new AndServerWebExchangeMatcher(notApiMatcher, notXhrMatcher, htmlMatcher);
    }


}
