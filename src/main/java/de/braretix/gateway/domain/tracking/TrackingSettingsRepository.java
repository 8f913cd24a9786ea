/*
 * Reactive CRUD access to TrackingSettings rows, looked up by TenantId as the primary key.
 */
package de.braretix.gateway.domain.tracking;

import de.braretix.gateway.ids.TenantId;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

public interface TrackingSettingsRepository extends ReactiveCrudRepository<TrackingSettings, TenantId> {
}
