/*
 * Matches requests whose authenticated principal holds a configured OAuth2 scope. applyAsync
 * captures the scope once, then for each exchange reads the principal, lets extractScopes collect
 * its authorities that start with SCOPE_ with that prefix stripped, and checks for the scope.
 */
package de.braretix.gateway.predicates;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullUnmarked;
import org.jspecify.annotations.Nullable;
import org.springframework.cloud.gateway.handler.AsyncPredicate;
import org.springframework.cloud.gateway.handler.predicate.AbstractRoutePredicateFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

@Service
public class RequiredScopeRoutePredicateFactory
    extends AbstractRoutePredicateFactory<RequiredScopeRoutePredicateFactory.RequiredScopeConfig> {

  /**
   * Marks a granted authority as a scope, e.g. the authority "SCOPE_orders.read" stands for the
   * scope "orders.read".
   */
  public static final String SCOPE_PREFIX = "SCOPE_";

  public RequiredScopeRoutePredicateFactory() {
    super(RequiredScopeConfig.class);
  }

  @Override
  @NullUnmarked
  public @Nullable Predicate<ServerWebExchange> apply(RequiredScopeConfig config) {
    // Only the async variant is supported by this factory.
    return null;
  }

  @Override
  public AsyncPredicate<ServerWebExchange> applyAsync(final RequiredScopeConfig config) {
    String requiredScope = config.getScope();

    // hasElement turns the chain into a boolean: false when there is no principal, when the
    // principal is not an Authentication, or when the scope is missing, and true otherwise.
    return exchange ->
        exchange.getPrincipal()
            .filter(Authentication.class::isInstance)
            .cast(Authentication.class)
            .map(extractScopes())
            .filter(authorities -> authorities.contains(requiredScope))
            .hasElement();
  }

  /**
   * Authorities without the prefix are dropped, and because each kept one starts with it,
   * replaceFirst strips just that leading prefix, so "SCOPE_read" becomes "read".
   */
  private static Function<Authentication, Set<String>> extractScopes() {
    return auth ->
        auth.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .filter(authority -> authority.startsWith(SCOPE_PREFIX))
            .map(scope -> scope.replaceFirst(SCOPE_PREFIX, ""))
            .collect(Collectors.toSet());
  }

  public static class RequiredScopeConfig {

    /**
     * With the default empty scope, only an authority that is exactly "SCOPE_" matches.
     */
    private String _scope = "";

    public String getScope() {
      return _scope;
    }

    public void setScope(final String scope) {
      _scope = scope;
    }
  }
}
