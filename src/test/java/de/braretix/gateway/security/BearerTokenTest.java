/*
 * Exercises bearer-token access through the gateway: introspected tokens of user profiles, client
 * tokens with different scopes on the public API and on other paths, and unknown or absent tokens.
 * Each request goes to a backend route, and the status or the echoed headers show what the gateway
 * let through.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.GatewayTestSupport;

import org.junit.jupiter.api.Test;

class BearerTokenTest extends GatewayTestSupport {

    @Test
    void introspectedTokenOfAnActiveProfilePassesAndOfABlockedOneFails() {
        final String profileId = newProfileId();
        activate(profileId);
        final String token = accessToken(profileId);
        // The backend echoes the request headers, so the body proves that the gateway forwarded
        // its own just-token header and removed Authorization.
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(token)).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.headers.just-token").exists().jsonPath("$.headers.authorization").doesNotExist();

        // After the blocked person record, a newly requested token must be refused with a bare
        // Bearer challenge.
        send("just.persons", profileId, "{\"id\":\"" + profileId + "\",\"active\":true,\"blocked\":true}");
        final String blocked = accessToken(profileId);
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(blocked)).exchange()
                .expectStatus().isUnauthorized().expectHeader().valueEquals("WWW-Authenticate", "Bearer");
    }

    @Test
    void publicApiAdmitsOnlyUserScopesAndOtherPathsRefusePublicClients() {
        // A partner token with the user:read scope is admitted on /public-api but forbidden on
        // /toro.
        final String publicClient = clientToken("partner", "user:read");
        CLIENT.get().uri("/public-api/v1/x").headers(h -> h.setBearerAuth(publicClient)).exchange().expectStatus().isOk();
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(publicClient)).exchange().expectStatus().isForbidden();

        // With the api scope the outcome flips: /public-api forbids it and /toro admits it.
        final String apiClient = clientToken("partner", "api");
        CLIENT.get().uri("/public-api/v1/x").headers(h -> h.setBearerAuth(apiClient)).exchange().expectStatus().isForbidden();
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(apiClient)).exchange().expectStatus().isOk();
    }

    @Test
    void tokenOfAJustClientPassesOutsideThePublicApiWhateverItsScope() {
        // The autologin client carries only user:read yet reaches /toro, unlike the partner client
        // above.
        final String token = clientToken("autologin", "user:read");
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(token)).exchange().expectStatus().isOk();
    }

    @Test
    void unknownTokenGetsABearerChallenge() {
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth("not-issued")).exchange()
                .expectStatus().isUnauthorized().expectHeader().exists("WWW-Authenticate");
        // With no token at all, an API path answers 401 with a bare Bearer challenge instead of
        // redirecting to a login.
        CLIENT.get().uri("/toro/api/x").exchange()
                .expectStatus().isUnauthorized().expectHeader().valueEquals("WWW-Authenticate", "Bearer");
    }
}
