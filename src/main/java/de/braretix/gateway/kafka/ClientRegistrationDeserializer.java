/*
 * Kafka deserializer that turns protobuf bytes into a ClientRegistration.
 */
package de.braretix.gateway.kafka;

import com.google.protobuf.InvalidProtocolBufferException;

import de.braretix.generated.proto.ClientRegistration;

import org.apache.kafka.common.serialization.Deserializer;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRegistrationDeserializer implements Deserializer<ClientRegistration> {
  private static final Logger LOG = LoggerFactory.getLogger(ClientRegistrationDeserializer.class);

  /**
   * Null data, as in a tombstone, and bytes that fail protobuf parsing both return null, after the
   * parse error is logged. A malformed record therefore reaches a listener as a null payload, the
   * same as a deletion, instead of raising an exception.
   */
  @Override
  public @Nullable ClientRegistration deserialize(final String topic, final byte @Nullable [] data) {
    if (data == null) {
      return null;
    }
    try {
      return ClientRegistration.parseFrom(data);
    } catch (final InvalidProtocolBufferException e) {
      LOG.error("Could not parse incoming ClientRegistration.", e);
      return null;
    }
  }
}
