/*
 * Mirrors the external-id topic into InMemoryExternalIdMapper. Each record is keyed by a profile
 * id. It either maps the tenant and external id to that profile or, when the payload is null,
 * removes the profile's mapping.
 */
package de.braretix.gateway.kafka;

import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.security.InMemoryExternalIdMapper;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.annotation.PartitionOffset;
import org.springframework.kafka.annotation.TopicPartition;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
public class ExternalIdMappingConsumer {
  private static final String EXTERNAL_ID_TOPIC = "just.persons.externalId";
  private final InMemoryExternalIdMapper _inMemoryExternalIdMapper;

  @Autowired
  public ExternalIdMappingConsumer(final InMemoryExternalIdMapper inMemoryExternalIdMapper) {
    _inMemoryExternalIdMapper = inMemoryExternalIdMapper;
  }

  /**
   * Partition 0 is assigned directly rather than through group subscription, and reading starts at
   * offset 0. Each start therefore replays the whole partition and rebuilds the in-memory mapping,
   * and later records for a key are applied after earlier ones. Other partitions are not read.
   */
  @KafkaListener(
      containerFactory = "externalIdListenerContainerFactory",
      topicPartitions =
          @TopicPartition(
              topic = EXTERNAL_ID_TOPIC,
              partitions = "0",
              partitionOffsets = @PartitionOffset(partition = "*", initialOffset = "0")))
  public void listen(
      @Header(KafkaHeaders.RECEIVED_KEY) final ProfileId internalId,
      @Payload(required = false) @Nullable final ExternalIdKafkaPayloadDto payload) {
    // A null payload carries no tenant or external id, so removal goes by the profile id in the
    // key alone.
    if (payload == null) {
      _inMemoryExternalIdMapper.removeMapping(internalId);
    } else {
      _inMemoryExternalIdMapper.setMapping(payload.getTenantId(), payload.getExternalId(), internalId);
    }
  }
}
