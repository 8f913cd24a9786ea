/*
 * Generic base wrapping one final id value. Lombok @Data derives its accessor, equals, hashCode
 * and toString.
 */
package de.braretix.gateway.ids.core;

import lombok.Data;

@Data
public abstract class AbstractId<T> {
  private final T _id;

  protected AbstractId(final T id) {
    _id = id;
  }
}
