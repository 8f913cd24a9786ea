/*
 * The kinds of typed ids; each name is the prefix in the "TYPE,value" text form.
 */
package de.braretix.gateway.ids.core;

public enum ItemType {
  TENANT, PROFILE, EXTERNAL_ID, OAUTH_CLIENT
}
