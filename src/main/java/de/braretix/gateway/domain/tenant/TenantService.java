/*
 * Wraps the tenant repository with two Spring caches, one for lookups by subdomain and one for the
 * single-tenant lookup. Both caches are cleared whenever a tenant is written or deleted through
 * this service, so cached lookups never outlive a change made here.
 */
package de.braretix.gateway.domain.tenant;

import de.braretix.gateway.ids.TenantId;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class TenantService {

    private static final String CACHE_NAME_TENANT_BY_SUBDOMAIN = "TenantService.tenantBySubdomain";
    private static final String CACHE_NAME_ONLY_TENANT = "TenantService.onlyTenant";

    private final TenantRepository _repository;

    /**
     * Returns the tenant with the given id
     */
    public Mono<Tenant> getTenant( final TenantId tenantId ) {
        // Not cached, so each call reads the database.
        return _repository.findById(tenantId);
    }

    /**
     * Resolves a tenant by its subdomain.
     */
    @Cacheable(cacheNames = CACHE_NAME_TENANT_BY_SUBDOMAIN, key = "#subdomain")
    public Mono<Tenant> getTenantBySubdomain(final String subdomain) {
        return _repository.findBySubdomain(subdomain);
    }

    @Cacheable(cacheNames = CACHE_NAME_ONLY_TENANT)
    public Mono<Tenant> getOnlyTenant() {
        // singleOrEmpty fails with IndexOutOfBoundsException when more than one tenant exists, and
        // that error is turned into an empty result. Zero tenants or three tenants both yield
        // empty; exactly one yields that tenant.
        return _repository.findAll()
          .singleOrEmpty()
          .onErrorComplete(IndexOutOfBoundsException.class);
    }

    /**
     * allEntries clears every subdomain key, because the changed tenant may take or give up any
     * subdomain, and a new tenant can change whether there is only one.
     */
    @CacheEvict(cacheNames = { CACHE_NAME_TENANT_BY_SUBDOMAIN, CACHE_NAME_ONLY_TENANT }, allEntries = true)
    public Mono<Void> upsert(final Tenant tenant) {
        return _repository.upsert(tenant.getId(), tenant.getName(), tenant.getSubdomain(), tenant.isMsTeamsEnabled());
    }

    @CacheEvict(cacheNames = { CACHE_NAME_TENANT_BY_SUBDOMAIN, CACHE_NAME_ONLY_TENANT }, allEntries = true)
    public Mono<Void> delete(final TenantId tenantId) {
        return _repository.deleteById(tenantId);
    }
}
