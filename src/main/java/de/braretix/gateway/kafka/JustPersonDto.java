/*
 * Immutable JSON view of a person record. Jackson creates it through the annotated constructor
 * with a profile id, an optional email and tenant, and active and blocked flags.
 */
package de.braretix.gateway.kafka;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;

import org.jspecify.annotations.Nullable;

public class JustPersonDto {
  private final ProfileId _profileId;
  private final @Nullable String _email;
  private final @Nullable TenantId _tenantId;
  private final boolean _active;
  private final boolean _blocked;

  @JsonCreator
  public JustPersonDto(
      @JsonProperty(value = "id", required = true) final ProfileId profileId,
      @JsonProperty("email") @Nullable final String email,
      @JsonProperty(value = "active", required = true) final boolean active,
      @JsonProperty(value = "blocked", required = true) final boolean blocked,
      @JsonProperty("tenantId") @Nullable final TenantId tenantId) {
    _profileId = profileId;
    _tenantId = tenantId;
    _email = email;
    _active = active;
    _blocked = blocked;
  }

  public @Nullable String getEmail() {
    return _email;
  }

  public ProfileId getProfileId() {
    return _profileId;
  }

  public boolean isActive() {
    return _active;
  }

  public boolean isBlocked() {
    return _blocked;
  }

  public @Nullable TenantId getTenantId() {
    return _tenantId;
  }
}
