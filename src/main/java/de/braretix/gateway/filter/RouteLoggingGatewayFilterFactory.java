/*
 * Logs, for each request passing this filter, the URL the client originally called together with
 * the id and target URL of the route the gateway matched. It warns instead when no route attribute
 * is set. The exchange is then handed on unchanged.
 */
package de.braretix.gateway.filter;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.stereotype.Component;

@Component
public class RouteLoggingGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    private static final Logger LOG = LoggerFactory.getLogger( RouteLoggingGatewayFilterFactory.class );

    @Override
    @SuppressWarnings( "NullableProblems" )
    public GatewayFilter apply( final Object config ) {
        return (exchange, chain) -> {

            final Set<URI> uris = exchange.getAttributeOrDefault( ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR, Collections.emptySet() );
            // The attribute holds the URLs seen before rewriting; the first one iterated is
            // logged. When none are recorded, the raw request path is logged instead.
            final String originalUri = uris.isEmpty() ? exchange.getRequest().getPath().value() : uris.iterator().next().toString();
            final Route route = exchange.getAttribute( ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR );
            // Read at the time this filter runs, so it holds whatever target URL earlier filters
            // have set and may be null.
            final URI routeUri = exchange.getAttribute( ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR );
            if ( route != null ) {
                LOG.info( "Incoming request " + originalUri + " is routed to id: " + route.getId() + ", uri:" + routeUri );
            } else {
                LOG.warn( "No route for request " + originalUri );
            }


            return chain.filter( exchange );
        };
    }
}
