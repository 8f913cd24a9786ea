/*
 * Rejects requests to unknown tenant subdomains when subdomains are enabled. The base host is read
 * once from the configured domain prefix. A request host that ends with "." plus that host is
 * looked up as a tenant subdomain, and an empty result becomes a not-found error instead of
 * continuing the chain. Every other host, and every request while subdomains are disabled, passes
 * straight through.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.security.TenantSubdomainService;

import java.net.URI;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component
public class InvalidSubdomainFilter implements WebFilter {
  private final TenantSubdomainService _tenantSubdomainService;
  private final JustCommonConfigurationProperties _commonConfig;
  private final String _baseDomainHost;

  public InvalidSubdomainFilter(final TenantSubdomainService tenantSubdomainService,
                                final JustCommonConfigurationProperties commonConfig,
                                @Value("${just.common.system.domainprefix}") final String domainPrefix) {
    _tenantSubdomainService = tenantSubdomainService;
    _commonConfig = commonConfig;
    _baseDomainHost = URI.create(domainPrefix).getHost();
  }

  @NullMarked
  @Override
  public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
    if (_commonConfig.isSubdomainsEnabled()) {
      final String requestHost = exchange.getRequest().getURI().getHost();
      // Example: a.example.org is checked, while example.org itself and otherexample.org pass
      // through. The leading dot prevents a bare suffix match.
      if (!requestHost.equals(_baseDomainHost) && requestHost.endsWith("." + _baseDomainHost)) {
        // then(...) subscribes to the rest of the chain only after a tenant was found. An empty
        // lookup errors out first, so the chain never runs.
        return _tenantSubdomainService.getTenantBySubdomain(exchange.getRequest())
                                      .switchIfEmpty(Mono.error(() -> NotFoundException.create(true, "Invalid Subdomain")))
                                      .then(chain.filter(exchange));
      }
    }

    return chain.filter(exchange);
  }
}
