/*
 * Parses id text in either the bare form or the "TYPE,value" form that AbstractItemId.toString
 * produces, and hands the value part to the given constructor.
 */
package de.braretix.gateway.ids.core;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class IdParser {

  public static <ID> ID parse(
      final ItemType type, @Nullable final String idStr, final Function<String, ID> constructor) {
    if (idStr != null) {
      final String[] parts = idStr.split(",");
      // One part is the bare value, and two parts need the type name first. So "PROFILE,5" parsed
      // as TENANT throws, as do null and text with several commas.
      if (parts.length == 1) {
        return constructor.apply(parts[0]);
      } else if (parts.length == 2
          && type.name().equals(parts[0])) {
        return constructor.apply(parts[1]);
      }
    }
    throw new IllegalArgumentException("Could not parse '" + idStr + "'. Expected a " + type + " id");
  }

}
