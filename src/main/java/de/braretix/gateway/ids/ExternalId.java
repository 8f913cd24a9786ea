/*
 * Holds an external identifier with an optional domain, and converts between the record and its
 * "id@domain" text form.
 */
package de.braretix.gateway.ids;

import org.jspecify.annotations.Nullable;

public record ExternalId(String externalId, @Nullable String domain) {
  public ExternalId(final String externalId) {
    this(externalId, null);
  }

  public static ExternalId parse(final String externalIdString) {
    var parts = externalIdString.split("@");
    // Only exactly one '@' yields a domain, so "user@example" gives ("user", "example"). Text with
    // no '@' or with several keeps the whole string as the id.
    if (parts.length == 2) {
      return new ExternalId(parts[0], parts[1]);
    }
    return new ExternalId(externalIdString);
  }

  @Override
  public String toString() {
    return domain == null ? externalId : externalId + '@' + domain;
  }
}
