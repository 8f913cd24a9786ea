/*
 * Writes, reads and deletes per-tenant tracking settings through the reactive repository, taking
 * new values from a TrackingSettingsDto. upsertSettings loads the existing row and overwrites its
 * three fields, or falls back to a fresh entity, then saves whichever it has. The other two
 * methods pass straight to the repository, and no Mono does any work until it is subscribed.
 */
package de.braretix.gateway.domain.tracking;

import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.kafka.tenant.TrackingSettingsDto;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

@ParametersAreNonnullByDefault
@Service
public class TrackingSettingsService {
    private static final Logger LOG = LoggerFactory.getLogger(TrackingSettingsService.class);
    private final TrackingSettingsRepository _trackingSettingsRepo;

    public TrackingSettingsService(final TrackingSettingsRepository trackingSettingsRepository) {
        _trackingSettingsRepo = trackingSettingsRepository;
    }

    @Transactional
    @Nonnull
    public Mono<Void> upsertSettings(final TenantId tenantId, final TrackingSettingsDto dto) {

        // This entity is built even when a row already exists; its version stays 0, so saving it
        // inserts a row instead of updating one.
        TrackingSettings newSettings = TrackingSettings.builder().tenantId(tenantId)
                .matomoAuthToken(dto.getMatomoAuthToken()).matomoUrl(dto.getMatomoUrl())
                .matomoSiteId(dto.getMatomoSiteId()).build();

        // Changing the loaded entity keeps its stored version, so save updates that row and the
        // version check applies.
        return _trackingSettingsRepo.findById(tenantId).map(settingsFromDb -> {
            // Every field is set unconditionally, so a null value in the DTO clears the stored
            // value.
            settingsFromDb.setMatomoAuthToken(dto.getMatomoAuthToken());
            settingsFromDb.setMatomoUrl(dto.getMatomoUrl());
            settingsFromDb.setMatomoSiteId(dto.getMatomoSiteId());
            return settingsFromDb;
        }).switchIfEmpty(Mono.just(newSettings)).flatMap(_trackingSettingsRepo::save).doOnSuccess(saved -> {
            LOG.info("upsert done");
        }).then();
    }

    @Nonnull
    public Mono<TrackingSettings> findSettings(final TenantId tenantId) {
        return _trackingSettingsRepo.findById(tenantId);
    }

    @Nonnull
    public Mono<Void> deleteSettingsById(final TenantId tenantId) {
        return _trackingSettingsRepo.deleteById(tenantId);
    }
}
