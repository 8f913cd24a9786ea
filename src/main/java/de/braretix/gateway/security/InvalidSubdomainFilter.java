package de.braretix.gateway.security;

import de.braretix.gateway.config.JustCommonConfigurationProperties;

import java.net.URI;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * This class represents a custom WebFilter for handling invalid or non-existing subdomains. It prevents requests to non-existing subdomains from passing down the filter
 * chain.
 * <p>
 * The filter uses the {@link TenantSubdomainService} to retrieve information about the subdomain from a given request.
 * If the subdomain does not exist or is not mapped to a tenant, it responds with an HTTP status code of 404 (Not Found).
 * </p>
 *
 */
public class InvalidSubdomainFilter implements WebFilter {

   private final TenantSubdomainService _tenantSubdomainService;

   private final JustCommonConfigurationProperties _commonConfig;

   private final String _baseDomainHost;


   public InvalidSubdomainFilter(final TenantSubdomainService tenantSubdomainService,
                                 final JustCommonConfigurationProperties commonConfig,
                                 @Value("${just.common.system.domainprefix}")
                                 final String domainPrefix) {
      _tenantSubdomainService = tenantSubdomainService;
      _commonConfig = commonConfig;

      _baseDomainHost = URI.create(domainPrefix).getHost();
   }


   @Override
   @NullMarked
   public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
      if (_commonConfig.isSubdomainsEnabled()) {
         final String requestHost = exchange.getRequest().getURI().getHost();
         // Only strict subdomains of the base host are looked up, e.g. "acme.app.example.com" for
         // base "app.example.com"; the base host itself and unrelated hosts pass through
         // unchecked.
         if (!requestHost.equals(_baseDomainHost) && requestHost.endsWith("." + _baseDomainHost)) {
            return _tenantSubdomainService.getTenantBySubdomain(exchange.getRequest())
               .hasElement()
               .flatMap(tenantExists -> {
                  if (tenantExists) {
                     return chain.filter(exchange);
                  } else {
                     // Sets 404 and completes without calling the chain, so no later filter or
                     // handler runs.
                     return Mono.fromRunnable(() -> exchange.getResponse().setStatusCode(HttpStatus.NOT_FOUND));
                  }
               });
         }
      }

      return chain.filter(exchange);
   }
}
