/*
 * Spring Security authentication failure that carries an error code next to its message, with or
 * without an underlying cause.
 */
package de.braretix.gateway.security;

import org.springframework.security.core.AuthenticationException;

public class JustAuthenticationException extends AuthenticationException {
  /**
   * Set once by either constructor and never changed afterwards; neither constructor rejects null.
   */
  private final ErrorCode _errorCode;

  public JustAuthenticationException(String msg, ErrorCode errorCode) {
    super(msg);
    _errorCode = errorCode;
  }

  public JustAuthenticationException(String msg, Throwable exception, ErrorCode errorCode) {
    super(msg, exception);
    _errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return _errorCode;
  }
}
