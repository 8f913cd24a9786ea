/*
 * Typed UUID identifier for UserLogin rows. random creates a fresh one, and parse accepts a
 * canonical UUID string; UUID.fromString throws IllegalArgumentException on malformed input.
 */
package de.braretix.gateway.domain.login;

import de.braretix.gateway.ids.core.AbstractUUIDBasedId;

import java.util.UUID;

/**
 * UUID based identifier of a user login.
 */
public class UserLoginId extends AbstractUUIDBasedId {

    public UserLoginId(final UUID id) {
        super(id);
    }

    public static UserLoginId random() {
        return new UserLoginId(UUID.randomUUID());
    }

    public static UserLoginId parse(final String uuidString) {
        return new UserLoginId(UUID.fromString(uuidString));
    }
}
