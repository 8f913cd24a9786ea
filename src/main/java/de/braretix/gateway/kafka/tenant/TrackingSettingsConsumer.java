package de.braretix.gateway.kafka.tenant;

import de.braretix.gateway.domain.tracking.TrackingSettingsService;
import de.braretix.gateway.ids.TenantId;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

/**
 * Stores the tracking settings that the tenant records carry beside the tenant.
 */
@Component
@AllArgsConstructor
public class TrackingSettingsConsumer {

	private final TrackingSettingsService _trackingSettingsService;

	@KafkaListener(topics = TenantConsumer.TENANT_TOPIC, containerFactory = "trackingSettingsContainerFactory")
	public void listen(@Header("kafka_receivedMessageKey") final TenantId tenantId, @Payload(required = false) @Nullable final TenantDto tenantDto) {

		// a missing payload (tombstone) means the tenant was deleted, and its settings with it
		if (tenantDto == null) {
			_trackingSettingsService.deleteSettingsById(tenantId).block();
			return;
		}

		final TrackingSettingsDto trackingSettings = tenantDto.getTrackingSettingsDto();
		if (trackingSettings != null) {
			_trackingSettingsService.upsertSettings(tenantId, trackingSettings).block();
		}
	}
}
