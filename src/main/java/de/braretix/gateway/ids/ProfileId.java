/*
 * Identifies a profile by a long tagged PROFILE, built from text or a number and exposed as a
 * principal subject.
 */
package de.braretix.gateway.ids;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.braretix.gateway.ids.core.IdParser;
import de.braretix.gateway.ids.core.ItemType;
import de.braretix.gateway.ids.core.LongItemId;
import de.braretix.gateway.security.PrincipalId;

import java.io.Serial;

public class ProfileId extends LongItemId implements PrincipalId {

  @Serial private static final long serialVersionUID = 1L;

  public ProfileId(final long id) {
    super(id, ItemType.PROFILE);
  }

  /**
   * Accepts "123" or "PROFILE,123" through IdParser. Non-numeric text throws
   * NumberFormatException, which is an IllegalArgumentException.
   */
  @JsonCreator
  public static ProfileId parse(final String profileId) {
    return IdParser.parse(ItemType.PROFILE, profileId, s -> new ProfileId(Long.parseLong(s)));
  }

  /**
   * The subject is the plain number, e.g. "123", not the "PROFILE,123" that toString gives.
   */
  @Override
  public String asSubjectId() {
    return getId().toString();
  }
}
