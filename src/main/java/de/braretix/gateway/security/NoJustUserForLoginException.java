/*
 * Signals that no user matched an email or external id within a tenant, using the USER_NOT_FOUND
 * code.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.ids.TenantId;

import org.jspecify.annotations.Nullable;

public class NoJustUserForLoginException extends JustAuthenticationException {

  /**
   * tenantId must be non-null because asString is called on it; a null identifier prints as
   * "null".
   */
  public NoJustUserForLoginException(TenantId tenantId, @Nullable String externalIdentifier) {
    super(
        String.format(
            "No user found for email / externalId: %s and tenant: %s",
            externalIdentifier, tenantId.asString()),
        ErrorCode.USER_NOT_FOUND);
  }
}
