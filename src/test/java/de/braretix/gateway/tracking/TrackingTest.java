/*
 * Checks the tracking endpoint end to end. A tenant record gives the test tenant tracking settings
 * that point at the stub services. A page view sent to /gateway/analytics/track must produce both
 * a backend hit with the site and user ids and a JSON record on the tracking topic with an
 * anonymised address and the tenant. A token without a tenant must produce no record, and the
 * address anonymiser is checked directly.
 */
package de.braretix.gateway.tracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.braretix.gateway.GatewayTestSupport;
import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

class TrackingTest extends GatewayTestSupport {

    /**
     * The event travels as the t query parameter, and its holmesId h-42 must appear as uid in the
     * backend hit.
     */
    private static final String PAGE_VIEW = "{\"type\":\"PAGE_VIEW\",\"client\":\"mobile-social\",\"holmesId\":\"h-42\"}";

    @Autowired
    private EmbeddedKafkaBroker _broker;

    @Autowired
    private JwtVerifier _jwtVerifier;

    @Autowired
    private JwtGenerator _jwtGenerator;

    @Test
    void mobilePageViewIsRecordedAndSentToMatomoWithTheTenantsSettings() {
        // Gives TENANT_ID tracking settings whose URL is the stub services' backend port, and the
        // finally block sends a null value to remove them again.
        send("just.tenants", TENANT_ID, "{\"id\":\"" + TENANT_ID + "\",\"name\":\"Tracked\",\"trackingSettings\":"
                + "{\"matomoUrl\":\"http://localhost:" + SERVICES.backendPort() + "\",\"matomoSiteId\":\"site-7\","
                + "\"matomoAuthToken\":\"secret-token\"}}");
        final String profileId = newProfileId();
        activate(profileId);
        final String token = accessToken(profileId);
        try (Consumer<String, String> tracking = trackingConsumer("tracking-test")) {

            // The request and the check are repeated together, because the tenant's settings are
            // stored asynchronously and a request handled before that would not reach site-7.
            await().untilAsserted(() -> {
                // The {t} placeholder is expanded with PAGE_VIEW, so the builder encodes the
                // JSON's quotes and braces.
                CLIENT.get().uri(b -> b.path("/gateway/analytics/track").queryParam("t", "{t}").build(PAGE_VIEW))
                        .headers(h -> h.setBearerAuth(token)).header("User-Agent", "JustSocial/1").exchange()
                        .expectStatus().isNoContent();
                assertThat(SERVICES.matomoHits()).anyMatch(hit -> hit.contains("idsite=site-7") && hit.contains("uid=h-42"));
            });

            final List<String> records = new ArrayList<>();
            // Every record polled within one second is collected, and records from earlier
            // requests can be among them, hence anyMatch.
            KafkaTestUtils.getRecords(tracking, Duration.ofSeconds(1)).forEach(r -> records.add(r.value()));
            assertThat(records).anyMatch(r -> r.startsWith("{") && r.contains("\"ipAddress\":\"127.0.0.0\"")
                    && r.contains("\"tenantId\":\"TENANT," + TENANT_ID + "\""));
        } finally {
            send("just.tenants", TENANT_ID, null);
        }
    }

    @Test
    void requestWithoutTenantIsNotTracked() throws Exception {
        final String profileId = newProfileId();
        activate(profileId);
        // The browser login supplies a login_id that belongs to a real stored login.
        final String loginId = _jwtVerifier.verify(new JwtVerificationConstraintBuilder(), browserLogin(profileId))
                .getStringClaimValue("login_id");
        // The new token holds only subject, lifetime and login_id, so it carries no tenantId
        // claim.
        final String withoutTenant = _jwtGenerator.generateJWT(new JwtClaimsBuilder().withSubject(profileId)
                .withLifetime(60).withCustomClaim("login_id", loginId));
        try (Consumer<String, String> tracking = trackingConsumer("tracking-test-no-tenant")) {
            // A holmesId of "h-" plus the profile id is unique to this run, so older records on
            // the topic cannot match.
            CLIENT.get().uri(b -> b.path("/gateway/analytics/track").queryParam("t", "{t}")
                    .build(PAGE_VIEW.replace("h-42", "h-" + profileId)))
                    .cookie("just-id", withoutTenant).exchange().expectStatus().isNoContent();

            // Two seconds of polling with no matching record show that nothing was written, even
            // though the endpoint still answered 204.
            assertThat(KafkaTestUtils.getRecords(tracking, Duration.ofSeconds(2)).records("tracking"))
                    .noneMatch(r -> r.value().contains("h-" + profileId));
        }
    }

    /**
     * Each caller passes its own group id and auto-commit is off, so the two tests' consumers keep
     * separate offsets.
     */
    private Consumer<String, String> trackingConsumer(final String group) {
        final Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(
                KafkaTestUtils.consumerProps(_broker, group, false),
                new StringDeserializer(), new StringDeserializer()).createConsumer();
        // Subscribes the consumer to the tracking topic on the embedded broker.
        _broker.consumeFromAnEmbeddedTopic(consumer, "tracking");
        return consumer;
    }

    @Test
    void addressesAreAnonymised() {
        assertThat(TrackingService.anonymizeAddress("192.168.17.42")).isEqualTo("192.168.17.0");
        assertThat(TrackingService.anonymizeAddress("2001:db8:85a3:8d3:1319:8a2e:370:7344")).isEqualTo("2001:db8:85a3:8d3::");
        assertThat(TrackingService.anonymizeAddress(null)).isNull();
    }
}
