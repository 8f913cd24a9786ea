/*
 * Error for a login from an unrecognised client registration.
 */
package de.braretix.gateway.security;

public class UnknownClientRegistrationException extends JustAuthenticationException {

  public UnknownClientRegistrationException(final String msg) {
    super(msg, ErrorCode.IDP_NOT_FOUND);
  }
}
