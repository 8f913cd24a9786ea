/*
 * Common type for token principals, exposing their subject id.
 */
package de.braretix.gateway.security;

public interface PrincipalId {
  String asSubjectId();
}
