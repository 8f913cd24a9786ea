/*
 * Records one access per request for the authenticated user. The principal is resolved first, then
 * the user stats service is told about it with a mobile or desktop activity type. Only after that
 * is the request passed down the chain.
 */
package de.braretix.gateway.filter;

import de.braretix.gateway.security.JustAuthToken;
import de.braretix.gateway.security.filter.JustSocialAppCookieGatewayFilterFactory;
import de.braretix.gateway.stats.UserStatsService;
import de.braretix.gateway.stats.UserStatsService.UserActivityType;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

/**
 * Tracks accesses per user
 */
@Component
public class UsageStatsGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(UsageStatsGatewayFilterFactory.class);
    final UserStatsService _userStatsService;

    public UsageStatsGatewayFilterFactory( final UserStatsService userStatsService ) {
        _userStatsService = userStatsService;
    }

    @Override
    @SuppressWarnings( "NullableProblems" )
    public GatewayFilter apply( final Object config ) {
        // An empty principal still triggers doOnSuccess with null, which trackPrincipal ignores,
        // so anonymous requests pass through untracked.
        return (exchange, chain) ->
          exchange.getPrincipal().doOnSuccess( p -> trackPrincipal(p, exchange) )
            .then( chain.filter( exchange ) );
    }

    public void trackPrincipal(final Principal p, final ServerWebExchange exchange) {
        if ( p instanceof JwtAuthenticationToken jwt ) {
            // The same app-cookie check chooses mobile over desktop for both token kinds.
            final var type = JustSocialAppCookieGatewayFilterFactory.isJustSocialApp(exchange) ? UserActivityType.ACCESS_MOBILE : UserActivityType.ACCESS_DESKTOP;
            _userStatsService.trackAccess( jwt, type );
        }
        // A separate check rather than an else-if; each of the two token types is passed to
        // trackAccess with its own type.
        if ( p instanceof JustAuthToken token ) {
            final var type = JustSocialAppCookieGatewayFilterFactory.isJustSocialApp(exchange) ? UserActivityType.ACCESS_MOBILE : UserActivityType.ACCESS_DESKTOP;
            _userStatsService.trackAccess( token, type );
        }
    }

}
