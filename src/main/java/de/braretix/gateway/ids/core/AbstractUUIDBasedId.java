/*
 * Base for ids wrapping a UUID, offering its canonical text and a 16-byte form.
 */
package de.braretix.gateway.ids.core;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class AbstractUUIDBasedId extends AbstractId<UUID> {

  private static final int UUID_BYTES = 16;

  protected AbstractUUIDBasedId(final UUID id) {
    super(id);
  }

  public final String toUUIDString() {
    return getId().toString();
  }

  /**
   * Writes the most significant 64 bits first, then the least significant, in ByteBuffer's default
   * big-endian order.
   */
  public byte[] toByteArray() {
    return ByteBuffer.allocate(UUID_BYTES).putLong(getId().getMostSignificantBits())
        .putLong(getId().getLeastSignificantBits())
        .array();
  }
}
