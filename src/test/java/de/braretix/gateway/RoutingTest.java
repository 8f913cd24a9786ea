/*
 * End-to-end routing tests on the shared context. They cover a bearer request reaching the echo
 * backend with tenant and token headers and producing a single activity record, the login
 * redirect, public API routing by scope, a route switched by a property, static images and health
 * per route. Tests that change tenants or property sources undo their changes in finally blocks,
 * because every test class shares the one context.
 */
package de.braretix.gateway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantRepository;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.ids.TenantId;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

class RoutingTest extends GatewayTestSupport {

    @Autowired
    private JwtVerifier _jwtVerifier;

    @Autowired
    private TenantService _tenantService;

    @Autowired
    private TenantRepository _tenantRepository;

    @Autowired
    private EmbeddedKafkaBroker _broker;

    @Autowired
    private ConfigurableEnvironment _environment;

    @Test
    void signedInRequestReachesTheBackendWithJustTokenAndTenantAndIsCountedOnce() throws Exception {
        final String profileId = newProfileId();
        activate(profileId);
        final TenantId onlyTenant = TenantId.random();
        // Removes all existing tenants, so the one upserted next is the only one. The tenant
        // header asserted below must then carry its id.
        _tenantRepository.findAll().flatMap(t -> _tenantService.delete(t.getId())).blockLast();
        _tenantService.upsert(Tenant.builder().id(onlyTenant).name("only").build()).block();
        final String token = accessToken(profileId);

        // The consumer commits no offsets. The topic may also hold records from other tests, which
        // are told apart by this profile's id.
        try (Consumer<String, String> stats = new DefaultKafkaConsumerFactory<>(
                KafkaTestUtils.consumerProps(_broker, "routing-test", false),
                new StringDeserializer(), new StringDeserializer()).createConsumer()) {
            _broker.consumeFromAnEmbeddedTopic(stats, "just.stats.userStats");
            // Two requests are sent so the assertion at the end can show that activity is counted
            // once, not once per request.
            for (int i = 0; i < 2; i++) {
                // The backend echoes the request it received, and the "headers" map shows what the
                // gateway forwarded.
                final Map<?, ?> echo = CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(token)).exchange()
                        .expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
                final Map<?, ?> headers = (Map<?, ?>) echo.get("headers");
                assertThat(headers.get("x-just-tenantid")).isEqualTo(onlyTenant.getId().toString());
                // The forwarded just-token is checked with the gateway's own verifier, and its
                // subject must be the signed-in profile.
                assertThat(_jwtVerifier.verify(new JwtVerificationConstraintBuilder(), (String) headers.get("just-token"))
                        .getSubject()).isEqualTo(profileId);
            }

            final List<String> activities = new ArrayList<>();
            // Polls in 500 ms slices and keeps every record read, until one mentions this profile.
            await().untilAsserted(() -> {
                KafkaTestUtils.getRecords(stats, Duration.ofMillis(500)).forEach(r -> activities.add(r.value()));
                assertThat(activities).anyMatch(v -> v.contains("PROFILE," + profileId));
            });
            // Reads for two more seconds so that a late second record would still be caught before
            // the count is checked.
            KafkaTestUtils.getRecords(stats, Duration.ofSeconds(2)).forEach(r -> activities.add(r.value()));
            assertThat(activities).filteredOn(v -> v.contains("PROFILE," + profileId)).hasSize(1);
        } finally {
            _tenantService.delete(onlyTenant).block();
        }
    }

    @Test
    void notLoggedInSendsVisitorsToTheLoginFrontendAndSignedInUsersOn() {
        // Without a cookie, /login passes through to the login frontend, whose echo reports the
        // path.
        CLIENT.get().uri("/login").exchange().expectStatus().isOk().expectBody().jsonPath("$.path").isEqualTo("/login");

        final String profileId = newProfileId();
        activate(profileId);
        // With a valid just-id cookie, the same path redirects to /toro/.
        CLIENT.get().uri("/login").cookie("just-id", browserLogin(profileId)).exchange()
                .expectStatus().isFound().expectHeader().location("/toro/");
    }

    @Test
    void requiredScopeDecidesThePublicApiRoute() {
        // The same client with different scopes: user:read finds the public API route and gets
        // 200, while user:write matches no route and gets 404.
        CLIENT.get().uri("/public-api/v1/x").headers(h -> h.setBearerAuth(clientToken("partner", "user:read")))
                .exchange().expectStatus().isOk();
        CLIENT.get().uri("/public-api/v1/x").headers(h -> h.setBearerAuth(clientToken("partner", "user:write")))
                .exchange().expectStatus().isNotFound();
    }

    @Test
    void conditionalOnPropertySendsToroOauthToTheAuthServiceWhenEnabled() {
        CLIENT.get().uri("/toro/oauth/token").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.path").isEqualTo("/toro/oauth/token");
        // Adding the property source first gives it precedence over all others. The test expects
        // the route to change with no refresh in between.
        _environment.getPropertySources().addFirst(new MapPropertySource("routing-test",
                Map.of("just.common.authorizationServerEnabled", "true")));
        try {
            CLIENT.get().uri("/toro/oauth/token").exchange().expectStatus().isNotFound()
                    .expectBody().jsonPath("$.error").isEqualTo("not_found");
        } finally {
            // Removing the source restores the default route for the other tests in the shared
            // context.
            _environment.getPropertySources().remove("routing-test");
        }
    }

    @Test
    void imagesAreServed() {
        CLIENT.get().uri("/gateway/images/blank.png").exchange()
                .expectStatus().isOk().expectHeader().contentType(MediaType.IMAGE_PNG);
    }

    @Test
    void healthListsEveryMonitoredRoute() {
        // Retried until it passes, since the route health checks may not all report UP at first.
        // The login route must be absent from the list.
        await().untilAsserted(() -> CLIENT.get().uri("/gateway/internal/monitoring/health").exchange()
                .expectBody()
                .jsonPath("$.components.routes.components.auth.status").isEqualTo("UP")
                .jsonPath("$.components.routes.components.toro.status").isEqualTo("UP")
                .jsonPath("$.components.routes.components.drive.status").isEqualTo("UP")
                .jsonPath("$.components.routes.components.public-api.status").isEqualTo("UP")
                .jsonPath("$.components.routes.components.login").doesNotExist());
    }
}
