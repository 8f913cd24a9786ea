package de.braretix.gateway.domain.tenant;

import de.braretix.gateway.ids.TenantId;

import lombok.Builder;
import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An organization using just social.
 */
@Data
@Builder(toBuilder = true)
@Table("tenant")
public class Tenant {

    /**
     * The tenant id.
     */
    @Id
    @Column("id")
    private TenantId id;

    /**
     * The tenant display name.
     */
    @Column("name")
    private String name;

    /**
     * The subdomain of this tenant, if any.
     */
    @Column("subdomain")
    private @Nullable String subdomain;
    /**
     * MS Teams is enabled for this tenant.
     */
    @Column("ms_teams_enabled")
    private boolean msTeamsEnabled;

}
