/*
 * Identifies an OAuth client by a string id tagged OAUTH_CLIENT. As a principal, its subject id is
 * the bare string, without the "OAUTH_CLIENT," prefix that toString adds.
 */
package de.braretix.gateway.ids;

import de.braretix.gateway.ids.core.ItemType;
import de.braretix.gateway.ids.core.StringItemId;
import de.braretix.gateway.security.PrincipalId;

import java.io.Serial;

public class OAuthClientId extends StringItemId implements PrincipalId {
  @Serial private static final long serialVersionUID = 1L;

  public OAuthClientId(final String id) {
    super(id, ItemType.OAUTH_CLIENT);
  }

  @Override
  public String asSubjectId() {
    return getId();
  }
}
