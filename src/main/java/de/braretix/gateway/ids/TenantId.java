/*
 * Identifies a tenant by a UUID tagged TENANT, either created at random or parsed from text.
 */
package de.braretix.gateway.ids;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.gateway.ids.core.AbstractUUIDBasedItemId;
import de.braretix.gateway.ids.core.IdParser;
import de.braretix.gateway.ids.core.ItemType;

import java.io.Serial;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class TenantId extends AbstractUUIDBasedItemId {
  @Serial private static final long serialVersionUID = 1L;

  public TenantId(final UUID id) {
    super(id, ItemType.TENANT);
  }

  public static TenantId random() {
    return new TenantId(UUID.randomUUID());
  }

  /**
   * Accepts a bare UUID or "TENANT,<uuid>". Null or malformed text throws IllegalArgumentException
   * from IdParser or UUID.fromString.
   */
  @JsonCreator
  public static TenantId parse(final String tenantId) {
    return IdParser.parse(ItemType.TENANT, tenantId, s -> new TenantId(UUID.fromString(s)));
  }

  /**
   * Same as parse, except that a null input returns null instead of throwing. Blank or malformed
   * text still throws.
   */
  @Nullable
  public static TenantId parseOrNull(@Nullable final String tenantId) {
    if(tenantId == null) {
      return null;
    }
    return IdParser.parse(ItemType.TENANT, tenantId, s -> new TenantId(UUID.fromString(s)));
  }
}
