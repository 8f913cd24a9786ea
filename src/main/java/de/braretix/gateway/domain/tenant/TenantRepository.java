/*
 * Reactive R2DBC access to the tenant table: derived queries find a tenant by subdomain or list
 * all tenants that have one, and a hand-written upsert writes a tenant in one statement, inserting
 * a new row or, when the id already exists, overwriting its name, subdomain and Teams flag. Each
 * upsert parameter is bound by the name given in its @Param.
 */
package de.braretix.gateway.domain.tenant;

import de.braretix.gateway.ids.TenantId;

import org.jspecify.annotations.Nullable;
import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface TenantRepository extends ReactiveCrudRepository<Tenant, TenantId> {

    /**
     * Derived query on the subdomain column; completes empty when no row matches.
     */
    Mono<Tenant> findBySubdomain(final String subdomain);

    /**
     * All tenants that have an assigned subdomain.
     */
    Flux<Tenant> findAllBySubdomainNotNull();

    /**
     * Inserts or updates the given tenant.
     */
    @Modifying
    @Query(
      """
        INSERT INTO tenant (id, name, subdomain, ms_teams_enabled)
        VALUES( :id, :name, :subdomain, :msTeamsEnabled )
        ON CONFLICT ( id )
        DO UPDATE SET
        name = :name,
        subdomain = :subdomain,
        ms_teams_enabled = :msTeamsEnabled
        """
    )
    Mono<Void> upsert(@Param("id") final TenantId tenantId, @Param("name") final String name, @Param("subdomain") final @Nullable String subdomain, @Param("msTeamsEnabled") final boolean msTeamsEnabled);

}
