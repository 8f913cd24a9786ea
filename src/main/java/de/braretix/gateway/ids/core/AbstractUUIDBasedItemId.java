/*
 * Typed UUID item id with a 16-byte form: the most significant 64 bits, then the least
 * significant, written big-endian in ByteBuffer's default order.
 */
package de.braretix.gateway.ids.core;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class AbstractUUIDBasedItemId extends AbstractItemId<UUID> {

  public AbstractUUIDBasedItemId(final UUID id, final ItemType type) {
    super(id, type);
  }

  private static final int UUID_BYTES = 16;

  public byte[] toByteArray() {
    return ByteBuffer.allocate(UUID_BYTES).putLong(getId().getMostSignificantBits())
        .putLong(getId().getLeastSignificantBits())
        .array();
  }
}
