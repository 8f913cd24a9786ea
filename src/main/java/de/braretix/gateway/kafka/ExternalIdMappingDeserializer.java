/*
 * Kafka deserializer that reads JSON bytes into an ExternalIdKafkaPayloadDto.
 */
package de.braretix.gateway.kafka;

import org.apache.kafka.common.serialization.Deserializer;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

public class ExternalIdMappingDeserializer implements Deserializer<ExternalIdKafkaPayloadDto> {
  private static final Logger LOG = LoggerFactory.getLogger(ExternalIdMappingDeserializer.class);
  /**
   * Unknown JSON properties are ignored, so records with extra fields still bind to the three
   * constructor properties.
   */
  private final JsonMapper _jsonMapper =
      JsonMapper.builder().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

  /**
   * Null data, as for a tombstone, and input that Jackson rejects with a JacksonException both
   * return null. The listener then cannot tell a malformed record from a deletion.
   */
  @Override
  public @Nullable ExternalIdKafkaPayloadDto deserialize(
      @Nullable final String topic, final byte @Nullable [] data) {
    if (data == null) {
      return null;
    }
    try {
      return _jsonMapper.readValue(data, ExternalIdKafkaPayloadDto.class);
    } catch (final JacksonException e) {
      LOG.error("Could not parse incoming ExternalId mapping.", e);
      return null;
    }
  }
}
