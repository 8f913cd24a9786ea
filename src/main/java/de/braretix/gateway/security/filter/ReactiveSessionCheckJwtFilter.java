/*
 * Adds a server-side session check to JWT authentication. For a JwtAuthenticationToken, the
 * login_id claim is parsed and passed to the session check service, and the authentication
 * survives only if the service reports the session valid. Tokens without login_id pass only when
 * the showroom claim is the string "true". The failure handler clears the login cookies for
 * session rejections and then delegates to the login entry point.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.security.CookieUtil;
import de.braretix.gateway.security.SessionCheckService;
import de.braretix.gateway.security.oauth2.JustOauthLoginAuthenticationEntryPoint;
import de.braretix.jwtfilter.JwtAuthenticationToken;
import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.server.authentication.ServerAuthenticationEntryPointFailureHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;

import reactor.core.publisher.Mono;

public class ReactiveSessionCheckJwtFilter extends ReactiveJwtAuthenticationProcessingFilter {

    private static final Logger LOG = LoggerFactory.getLogger(ReactiveSessionCheckJwtFilter.class);

    private final SessionCheckService _sessionCheckService;

    public ReactiveSessionCheckJwtFilter(final JwtVerifier verifier, final SessionCheckService sessionCheckService,
            final JustOauthLoginAuthenticationEntryPoint entryPoint) {
        // The handler is passed to the superclass constructor, so it is built by a static method
        // before any instance field exists.
        super(verifier, getAuthenticationFailureHandler(entryPoint));
        _sessionCheckService = sessionCheckService;
    }

    @Override
    protected ReactiveAuthenticationManager getAuthenticationManager() {
        // Authentications that are not JwtAuthenticationToken are returned unchanged at the end.
        return authentication -> {
            if (authentication instanceof JwtAuthenticationToken jwtAuth) {
                // The claim is cast to String, so a non-string login_id value throws
                // ClassCastException here.
                final String loginId = (String) jwtAuth.getCustomJwtClaims().get("login_id");
                if (loginId == null) {
                    final String isShowroom = (String) jwtAuth.getCustomJwtClaims().get("showroom");
                    // Only the exact string "true" exempts the token. Any other value, or no
                    // showroom claim at all, is a missing-session failure.
                    if (isShowroom != null && isShowroom.equals("true")) {
                        LOG.debug("Ignoring JWT without loginId, as user is authenticated via autologin");
                        return Mono.just(authentication);
                    }

                    LOG.warn("Session check failed due to missing session id");
                    return Mono.error(new SessionAuthenticationException("Missing SessionId"));
                }

                // onErrorResume sits before flatMap, so it only wraps errors from the check
                // service as "unavailable". The SessionAuthenticationException raised below for an
                // invalid session is passed on unwrapped.
                return _sessionCheckService.checkSession(UserLoginId.parse(loginId))
                        .onErrorResume(ex -> {
                            LOG.error("Session check unavailable for session id {}: {}", loginId, ex.getMessage());
                            return Mono.error(new AuthenticationServiceException("Session check unavailable"));
                        })
                        .flatMap(valid -> {
                            if (valid) {
                                LOG.debug("Session check validated for session id {}: {}", loginId, valid);
                                return Mono.just(authentication);
                            } else {
                                LOG.warn("Session check failed for session id {}", loginId);
                                return Mono.error(new SessionAuthenticationException("Invalid SessionId"));
                            }
                        });
            }

            return Mono.just(authentication);
        };
    }

    private static ServerAuthenticationFailureHandler getAuthenticationFailureHandler(final JustOauthLoginAuthenticationEntryPoint entryPoint) {
        return (webFilterExchange, exception) -> {
            final ServerAuthenticationEntryPointFailureHandler delegate = new ServerAuthenticationEntryPointFailureHandler(entryPoint);

            // Only session rejections clear cookies. An unavailable check service surfaces as an
            // AuthenticationServiceException and leaves the cookies in place.
            if (exception instanceof SessionAuthenticationException) {
                CookieUtil.removeJustLoginCookies(webFilterExchange.getExchange());
            }
            return delegate.onAuthenticationFailure(webFilterExchange, exception);
        };
    }
}
