/*
 * Adds a frame-ancestors policy header to responses whose tenant has MS Teams enabled. The tenant
 * is looked up from the request subdomain, with getOnlyTenant as the fallback. The lookup runs
 * just before the response commits, so it happens after downstream handlers have run but while
 * headers can still change.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.security.TenantSubdomainService;

import org.jspecify.annotations.NullMarked;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component
public class MsTeamsHeadersFilter implements WebFilter {
  public static final String JUST_CONTENT_SECURITY_POLICY_HEADER_NAME = "X-Just-CSP";

  private final TenantService _tenantService;
  private final TenantSubdomainService _tenantSubdomainService;

  public MsTeamsHeadersFilter(
      final TenantService tenantService,
      final TenantSubdomainService tenantSubdomainService
  ) {
    _tenantService = tenantService;
    _tenantSubdomainService = tenantSubdomainService;
  }

  @Override
  @NullMarked
  public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
    // Registered as a beforeCommit action rather than run now, so the header is decided at commit
    // time; commit waits for the returned Mono to complete.
    exchange.getResponse().beforeCommit(() -> this.maybeApplyMsTeamsHeaders(exchange));
    return chain.filter(exchange);
  }

  private Mono<Void> maybeApplyMsTeamsHeaders(final ServerWebExchange exchange) {
    // If neither lookup yields a tenant, or Teams is disabled, the Mono completes empty and no
    // header is written.
    return _tenantSubdomainService.getTenantBySubdomain(exchange.getRequest())
                                  .switchIfEmpty(_tenantService.getOnlyTenant())
                                  .filter(Tenant::isMsTeamsEnabled)
                                  .flatMap(tenant -> Mono.fromRunnable(() -> applyMsTeamsHeaders(
                                      exchange.getResponse())));
  }

  private void applyMsTeamsHeaders(final ServerHttpResponse response) {
    // set replaces any existing value under this name instead of appending another.
    response.getHeaders()
            .set(JUST_CONTENT_SECURITY_POLICY_HEADER_NAME,
                "frame-ancestors teams.microsoft.com *.teams.microsoft.com *.cloud.microsoft 'self'"
            );
  }
}
