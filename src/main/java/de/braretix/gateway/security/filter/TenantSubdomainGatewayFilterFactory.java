/*
 * Sends each request on to the next filter with the tenant's id in a header. The tenant is looked
 * up from the request's subdomain first. If that finds nothing, the single-tenant lookup is tried
 * instead. When both are empty the header is still added, with an empty string as its value.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.security.TenantSubdomainService;

import org.jspecify.annotations.NonNull;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.stereotype.Component;

@Component
public class TenantSubdomainGatewayFilterFactory extends AbstractGatewayFilterFactory<AbstractGatewayFilterFactory.NameConfig> {

    public static final String HEADER_NAME = "X-just-tenantId";

    private final TenantService _tenantService;
    private final TenantSubdomainService _tenantSubdomainService;

    public TenantSubdomainGatewayFilterFactory(final TenantService tenantService, final TenantSubdomainService tenantSubdomainService) {
        super(NameConfig.class);
        _tenantService = tenantService;
        _tenantSubdomainService = tenantSubdomainService;
    }

    @Override
    public @NonNull GatewayFilter apply(final @NonNull NameConfig config) {
        // The order of the empty-handling steps matters. switchIfEmpty is consulted only when the
        // subdomain lookup completes empty. defaultIfEmpty then guarantees one value, so flatMap
        // always reaches chain.filter. Without it, an unresolved tenant would complete empty and
        // the request would never be passed down the chain.
        return (exchange, chain) -> _tenantSubdomainService.getTenantBySubdomain(exchange.getRequest())
                                 .switchIfEmpty(_tenantService.getOnlyTenant())
                                 .map(Tenant::getId)
                                 .map(tenantId -> tenantId.getId())
                                 .map(Object::toString)
                                 .defaultIfEmpty("")
                                 .flatMap(tenantId -> chain.filter(exchange.mutate()
                                                                           .request(builder -> builder.header(HEADER_NAME, tenantId))
                                                                           .build()));
    }
}
