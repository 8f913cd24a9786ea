/*
 * Error codes for login failures, each tied to the HTTP status it is answered with: all are 401
 * except INTERNAL_SERVER_ERROR with 500 and UNKNOWN with 400.
 */
package de.braretix.gateway.security;

import org.springframework.http.HttpStatus;

public enum ErrorCode {
  USER_NOT_FOUND(HttpStatus.UNAUTHORIZED),
  IDP_NOT_FOUND(HttpStatus.UNAUTHORIZED),
  USER_NAME_ATTRIBUTE_NOT_FOUND(HttpStatus.UNAUTHORIZED),
  AUTHORIZATION_REQUEST_NOT_FOUND(HttpStatus.UNAUTHORIZED),
  CLIENT_REGISTRATION_NOT_FOUND(HttpStatus.UNAUTHORIZED),
  INTERNAL_SERVER_ERROR(HttpStatus.INTERNAL_SERVER_ERROR),
  INVALID_CLIENT(HttpStatus.UNAUTHORIZED),
  UNKNOWN(HttpStatus.BAD_REQUEST);

  private final HttpStatus _httpStatus;

  ErrorCode(HttpStatus httpStatus) {
    _httpStatus = httpStatus;
  }

  public HttpStatus getHttpStatus() {
    return _httpStatus;
  }
}
