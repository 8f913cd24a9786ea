/*
 * Base for item ids whose value is a long, boxed to Long for equality.
 */
package de.braretix.gateway.ids.core;

public abstract class LongItemId extends AbstractItemId<Long> {
  public LongItemId(final long id, final ItemType type) {
    super(id, type);
  }

}
