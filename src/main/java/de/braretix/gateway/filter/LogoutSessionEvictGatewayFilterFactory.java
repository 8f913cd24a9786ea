/*
 * Gateway filter that acts on the logout path only. It lets the request finish downstream, then
 * drops the session-check cache entry for the login id carried in the caller's JWT. Every other
 * path passes straight through.
 */
package de.braretix.gateway.filter;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.security.SessionCheckService;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class LogoutSessionEvictGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(LogoutSessionEvictGatewayFilterFactory.class);

    private static final String LOGOUT_PATH = "/auth/logout";

    private final SessionCheckService _sessionCheckService;

    public LogoutSessionEvictGatewayFilterFactory( final SessionCheckService sessionCheckService ) {
        _sessionCheckService = sessionCheckService;
    }

    @Override
    @SuppressWarnings( "NullableProblems" )
    public GatewayFilter apply( final Object config ) {
        return (exchange, chain) -> {
            final var path = exchange.getRequest().getPath().pathWithinApplication().value();
            // Matches only the exact logout path, compared against the path within the
            // application, without the context path.
            if ( !LOGOUT_PATH.equals( path ) ) {
                return chain.filter( exchange );
            }
            // The eviction is chained after the downstream result, so it runs only once logout
            // completes without error. defer keeps the principal lookup from being created before
            // then.
            return chain.filter( exchange ).then(
              Mono.defer( () -> exchange.getPrincipal()
                .doOnSuccess( this::evictSession )
                .then() )
            );
        };
    }

    /**
     * Also called with null when the exchange has no principal, which the instanceof check skips.
     * Tokens without a login_id claim are likewise left alone.
     */
    private void evictSession( final Principal principal ) {
        if ( principal instanceof JwtAuthenticationToken jwt ) {
            final var sessionId = (String) jwt.getCustomJwtClaims().get( "login_id" );
            if ( sessionId != null ) {
                _sessionCheckService.invalidate( UserLoginId.parse( sessionId ) );
                LOG.debug( "Evicted session check cache for session id {} after logout", sessionId );
            }
        }
    }
}
