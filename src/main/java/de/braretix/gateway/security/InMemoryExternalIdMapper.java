/*
 * Keeps an in-memory, per-tenant lookup from external ids to internal profile ids in a Guava table
 * whose rows are tenants, columns external ids and cells profile ids. Mappings are written with
 * setMapping and read with lookupInternalId. They are removed either for one profile across all
 * tenants or all at once. Nothing is persisted, so each new instance starts with an empty table.
 */
package de.braretix.gateway.security;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.braretix.gateway.ids.ExternalId;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;

import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A simple in-memory cache that maps external ids to internal ones.
 */
@Component
public class InMemoryExternalIdMapper {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryExternalIdMapper.class);

    private final Table<TenantId, ExternalId, ProfileId> _idTable;

    public InMemoryExternalIdMapper() {
        this._idTable = HashBasedTable.create();
    }

    /**
     * Table.put replaces any profile id already stored for the same tenant and external id.
     */
    public void setMapping(TenantId tenantId, ExternalId externalId, ProfileId internalId) {
        LOG.debug(String.format("Adding mapping. TenantId: %s | ExternalId: %s | InternalId: %s", tenantId, externalId, internalId));
        this._idTable.put(tenantId, externalId, internalId);
    }

    /**
     * Matching cells are collected into a separate set before any removal, because removing while
     * streaming the table's cell view would change that view during iteration. A profile mapped in
     * two tenants loses both entries and logs the message once per cell.
     */
    public void removeMapping(ProfileId internalId) {
        final Set<Table.Cell<TenantId, ExternalId, ProfileId>> cells = findByInternalId(internalId);
        cells.forEach(cell -> {
            LOG.debug(String.format("Removing mappings for user %s", internalId));
            TenantId rowKey = cell.getRowKey();
            ExternalId columnKey = cell.getColumnKey();
            this._idTable.remove(rowKey, columnKey);
        });
    }

    private Set<Table.Cell<TenantId, ExternalId, ProfileId>> findByInternalId(ProfileId internalId) {
        return _idTable.cellSet().stream().filter(cell -> {
            ProfileId value = cell.getValue();
            return value != null && value.equals(internalId);
        }).collect(Collectors.toSet());
    }

    public void clearAllMappings() {
        this._idTable.clear();
    }

    /**
     * Returns null when the tenant and external id pair has no mapping.
     */
    public @Nullable ProfileId lookupInternalId(TenantId tenantId, ExternalId externalId) {
        return this._idTable.get(tenantId, externalId);
    }

}
