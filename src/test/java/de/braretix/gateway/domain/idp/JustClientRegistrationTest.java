/*
 * Converts a JustClientRegistration row to a Spring ClientRegistration and back. The
 * comma-separated targets become a set of ClientTarget under the "targets" metadata key. All
 * fields must come back unchanged except targets, whose order may change because a set has no
 * fixed order, so targets are compared as an unordered list.
 */
package de.braretix.gateway.domain.idp;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.security.oauth2.ClientTarget;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.client.registration.ClientRegistration;

class JustClientRegistrationTest {

    @Test
    void roundTripKeepsTheRowIncludingTenantTargetsAndMetadata() {
        final JustClientRegistration row = JustClientRegistration.builder().registrationId("corp")
                .tenantId(TenantId.random()).clientId("client").clientSecret("secret").clientName("Corp")
                .userNameAttribute("email").jwkSetUri("https://idp.test/jwks").issuerUri("https://idp.test")
                .tokenUri("https://idp.test/token").authorizationUri("https://idp.test/authorize")
                .authorizationGrantType("authorization_code").targets("DESKTOP,MOBILE_SOCIAL").defaultProvider(true)
                .userInfoUri("https://idp.test/me").scope("openid,email").redirect_uri("https://gw.test/cb")
                .end_session_endpoint("https://idp.test/logout").version(3).build();

        final ClientRegistration registration = row.toClientRegistration();

        assertThat(registration.getProviderDetails().getConfigurationMetadata().get("targets"))
                .isEqualTo(Set.of(ClientTarget.DESKTOP, ClientTarget.MOBILE_SOCIAL));
        final JustClientRegistration back = JustClientRegistration.fromClientRegistration(registration);
        // The recursive comparison covers every field, including tenant, version and the logout
        // and redirect URIs, except targets.
        assertThat(back).usingRecursiveComparison().ignoringFields("targets").isEqualTo(row);
        assertThat(back.getTargets().split(",")).containsExactlyInAnyOrder("DESKTOP", "MOBILE_SOCIAL");
    }
}
