/*
 * Maps one row of table tracking_settings, keyed by tenant, to a mutable entity holding the
 * optional Matomo URL, site id and auth token.
 */
package de.braretix.gateway.domain.tracking;

import de.braretix.gateway.ids.TenantId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table("tracking_settings")
@Data
@Builder
@AllArgsConstructor
public class TrackingSettings {
    /**
     * The tenant id is the primary key, so there is at most one settings row per tenant.
     */
    @Id
    @Column("tenant_id")
    @Nonnull
    private final TenantId tenantId;

    @CheckForNull
    @Column("matomo_url")
    private String matomoUrl;

    @CheckForNull
    @Column("matomo_site_id")
    private String matomoSiteId;

    @CheckForNull
    @Column("matomo_auth_token")
    private String matomoAuthToken;

    /**
     * Spring Data manages this optimistic-lock version, and a builder that never sets it leaves it
     * at 0, which marks the entity as new. It is excluded from equals and hashCode, so a version
     * bump alone does not change equality.
     */
    @Column("version")
    @Version
    @EqualsAndHashCode.Exclude
    private final long version;
}
