/*
 * Kafka deserializer that turns UTF-8 bytes into a ProfileId.
 */
package de.braretix.gateway.kafka;

import de.braretix.gateway.ids.ProfileId;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.serialization.Deserializer;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileIdDeserializer implements Deserializer<ProfileId> {
  private static final Logger LOG = LoggerFactory.getLogger(ProfileIdDeserializer.class);

  /**
   * Accepts "123" or "PROFILE,123". Text that fails to parse, including non-numeric values, throws
   * an IllegalArgumentException (NumberFormatException is one). The error is logged and null is
   * returned instead of failing the record, as it is for null data.
   */
  @Override
  public @Nullable ProfileId deserialize(@Nullable final String topic, final byte @Nullable [] data) {
    if (data == null) {
      return null;
    }
    try {
      final String id = new String(data, StandardCharsets.UTF_8);
      return ProfileId.parse(id);
    } catch (final IllegalArgumentException e) {
      LOG.error("Could not parse incoming ProfileId.", e);
      return null;
    }
  }
}
