/*
 * Matches requests that carry no gateway login: the async predicate resolves the exchange's
 * principal and answers true unless it is a JwtAuthenticationToken or a JustAuthToken.
 */
package de.braretix.gateway.predicates;

import de.braretix.gateway.security.JustAuthToken;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.security.Principal;
import java.util.function.Predicate;

import org.springframework.cloud.gateway.handler.AsyncPredicate;
import org.springframework.cloud.gateway.handler.predicate.AbstractRoutePredicateFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Service
public class NotLoggedInRoutePredicateFactory extends AbstractRoutePredicateFactory<Object> {

  public NotLoggedInRoutePredicateFactory() {
    super(Object.class);
  }

  @Override
  public AsyncPredicate<ServerWebExchange> applyAsync(final Object config) {
    return exchange -> {
      Mono<Principal> principal = exchange.getPrincipal();
      // With no principal the mapped Mono is empty and switchIfEmpty supplies true, and a
      // principal of any other type also yields true.
      return principal.map(
              p -> !(p instanceof JwtAuthenticationToken) && !(p instanceof JustAuthToken))
          .switchIfEmpty(Mono.just(Boolean.TRUE));
    };
  }

  @Override
  public Predicate<ServerWebExchange> apply(final Object config) {
    // Routes must use applyAsync, because this synchronous form always throws.
    throw new UnsupportedOperationException("NotLoggedInPredicateFactory is only async.");
  }
}
