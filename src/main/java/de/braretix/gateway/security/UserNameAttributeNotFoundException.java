/*
 * Authentication exception that always carries the USER_NAME_ATTRIBUTE_NOT_FOUND error code.
 */
package de.braretix.gateway.security;

public class UserNameAttributeNotFoundException extends JustAuthenticationException {
  public UserNameAttributeNotFoundException(final String msg) {
    super(msg, ErrorCode.USER_NAME_ATTRIBUTE_NOT_FOUND);
  }
}
