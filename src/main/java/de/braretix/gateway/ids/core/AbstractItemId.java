/*
 * Base for typed ids that pair a value with an ItemType. It gives value equality over both, a hash
 * computed once, and the "TYPE,value" text that IdParser reads back.
 */
package de.braretix.gateway.ids.core;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Arrays;

public abstract class AbstractItemId<T> implements Serializable {
  private final T _id;
  private final ItemType _type;
  private final int _hash;
  /**
   * hashCode and equals both use this (id, type) pair, so equal values with different types are
   * different ids.
   */
  private final Object[] _hashObjects;

  AbstractItemId(final T id, final ItemType type) {
    _id = id;
    _type = type;
    _hashObjects = new Object[] { id, type };
    _hash = Arrays.hashCode(_hashObjects);
  }

  public final T getId() {
    return _id;
  }

  public ItemType getType() {
    return _type;
  }

  @Override
  public final int hashCode() {
    return _hash;
  }

  @Override
  public final boolean equals(final Object obj) {
    return this == obj
        || obj instanceof AbstractItemId<?> other && Arrays.equals(_hashObjects, other._hashObjects);
  }

  private String idToString() {
    return _id.toString();
  }

  /**
   * Also used as the JSON form, e.g. "PROFILE,123", which the parse factories accept back.
   */
  @Override
  @JsonValue
  public final String toString() {
    return _type + "," + idToString();
  }

  public final String asString() {
    return toString();
  }

}
