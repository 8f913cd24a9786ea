/*
 * Global gateway filter that carries the caller's login onto the proxied request. For a
 * JustAuthToken principal it gets a JWT from AuthenticationToJwtStringConverter and adds it as the
 * just-token header, and the changed exchange is passed down the chain. Requests without a
 * principal continue unchanged.
 */
package de.braretix.gateway.security;

import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.security.Principal;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class AddJustTokenHeaderFilter implements GlobalFilter, Ordered {

  private final AuthenticationToJwtStringConverter _converter;

  public AddJustTokenHeaderFilter(AuthenticationToJwtStringConverter converter) {
    _converter = converter;
  }

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    // defaultIfEmpty keeps anonymous requests in the chain; without it an empty principal would
    // complete the Mono without calling chain.filter, and the request would never be routed.
    return exchange
        .getPrincipal()
        .map(p -> withJustIdHeader(exchange, p))
        .defaultIfEmpty(exchange)
        .flatMap(chain::filter);
  }

  private ServerWebExchange withJustIdHeader(ServerWebExchange exchange, Principal p) {
    // A request that already carries a just-token header passes on untouched, as does any
    // principal that is neither token type.
    if (p instanceof JustAuthToken token && !exchange.getRequest().getHeaders().containsHeader("just-token")) {
      // The converter caches JWTs per token data, so repeated requests of the same login reuse one
      // signed string.
      String jwt = _converter.convert(token);
      return exchange.mutate().request(
          r -> {
            // Requests below /auth/ keep the Authorization header, all others drop it.
            String path =
                exchange.getRequest().getPath().subPath(0).value();
            r.headers(headers -> {
                  headers.add("just-token", jwt);
                  if (!path.startsWith("/auth/")) {
                    headers.remove(HttpHeaders.AUTHORIZATION);
                  }
                }
            );
          }).build();
    } else if (p instanceof JwtAuthenticationToken){
      return exchange.mutate().request(
          r -> {
            r.header(HttpHeaders.AUTHORIZATION);
          }).build();
    }
    return exchange;
  }

  @Override
  public int getOrder() {
    // Just before the routing filters, which have the lowest precedence, so this filter runs after
    // the other global filters and its header reaches the proxied request.
    return Ordered.LOWEST_PRECEDENCE - 1;
  }
}
