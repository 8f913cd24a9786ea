/*
 * Mirrors tenant records from a Kafka topic into the tenant service: a record with a payload is
 * mapped to a Tenant and upserted, and a record without one deletes the tenant named by the
 * message key. Each branch blocks on the service's reactive result, so the listener returns only
 * after the write or delete has finished.
 */
package de.braretix.gateway.kafka.tenant;

import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.ids.TenantId;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TenantConsumer {

	public static final String TENANT_TOPIC = "just.tenants";
	private final TenantService _tenantService;

	@KafkaListener(topics = TENANT_TOPIC, containerFactory = "justTenantsContainerFactory")
	public void listen(@Header("kafka_receivedMessageKey") final TenantId tenantId, @Payload(required = false) @Nullable final TenantKafkaModel tenantKafkaModel) {

		// a missing payload (tombstone) means the tenant was deleted
		if (tenantKafkaModel == null) {

			// The key is the only tenant identity available here, because a tombstone carries no
			// payload.
			_tenantService.delete(tenantId).block();
			return;
		}

		// The upsert takes its id from the payload, not the key; when msTeamsSettings is absent,
		// msTeamsEnabled is set to false.
		_tenantService
				.upsert(Tenant.builder()
						.id(tenantKafkaModel.getId())
						.name(tenantKafkaModel.getName())
						.subdomain(tenantKafkaModel.getSubdomain())
						.msTeamsEnabled(Optional.ofNullable(tenantKafkaModel.getMsTeamsSettings())
								.map(TenantKafkaModel.MsTeamsSettings::enabled).orElse(false)).build()).block();
	}
}
