/*
 * Base for item ids whose value is a string, compared by string equality.
 */
package de.braretix.gateway.ids.core;

public abstract class StringItemId extends AbstractItemId<String> {
  public StringItemId(final String id, final ItemType type) {
    super(id, type);
  }

}
