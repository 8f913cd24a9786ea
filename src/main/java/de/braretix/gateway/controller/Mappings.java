/*
 * Shared path constants; CONFIG_PATH evaluates to "/gateway/config".
 */
package de.braretix.gateway.controller;

public interface Mappings {

    String GATEWAY_ROOT = "/gateway";

    String CONFIG_PATH = GATEWAY_ROOT + "/config";
}
