/*
 * Drives the gateway's Kafka listeners end to end: each test publishes records to a topic, then
 * polls with Awaitility until the consuming service shows the change, because records are applied
 * after the send returns. A record with a value upserts the entity, and a record with a null value
 * under the same key removes it, so every test sends an upsert and later a null value with the
 * same key. Person records decide logins, tenant records feed both the tenant lookup and the
 * tracking settings, protobuf client registrations feed the login flow, and external id records
 * fill the in-memory mapper.
 */
package de.braretix.gateway.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import de.braretix.gateway.GatewayTestSupport;
import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.domain.idp.JustClientRegistrationRepository;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.domain.tracking.TrackingSettingsService;
import de.braretix.gateway.ids.ExternalId;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.kafka.tenant.TrackingSettingsDto;
import de.braretix.gateway.security.InMemoryExternalIdMapper;
import de.braretix.gateway.security.filter.CspHeaderFilter;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;
import de.braretix.generated.proto.ClientRegistration;

import java.util.UUID;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Runs against the full application from GatewayTestSupport, including CLIENT, PORT and the send,
 * activate and newProfileId helpers, so the autowired services here can be read after each record
 * to see what the listeners stored.
 */
class KafkaConsumersTest extends GatewayTestSupport {

    @Autowired
    private TenantService _tenantService;

    @Autowired
    private JustCommonConfigurationProperties _commonConfig;

    @Autowired
    private TrackingSettingsService _trackingSettingsService;

    @Autowired
    private InMemoryExternalIdMapper _externalIdMapper;

    @Autowired
    private JustClientRegistrationRepository _registrations;

    @Autowired
    private JustClientRegistrationService _registrationService;

    /**
     * The protobuf producer in the registration test needs the broker's address, because that
     * topic takes byte-array values rather than the strings the shared send helper is called with.
     */
    @Autowired
    private EmbeddedKafkaBroker _broker;

    @Test
    void personsDecideWhoMayLogIn() {
        final String profileId = newProfileId();
        // The profile is activated before each record, so a later false from mayLogin can only
        // come from the record sent just after.
        activate(profileId);
        send("just.persons", profileId, "{\"id\":\"" + profileId + "\",\"active\":true,\"blocked\":true}");
        // until polls the condition until it holds or Awaitility's default timeout runs out,
        // because the listener has not necessarily consumed the record when send returns.
        await().until(() -> !_emailToProfileMapper.mayLogin(ProfileId.parse(profileId)));
        activate(profileId);
        // A null value under the same key deletes the person, and a deleted person is expected to
        // be unable to log in, not unrestricted.
        send("just.persons", profileId, null);
        await().until(() -> !_emailToProfileMapper.mayLogin(ProfileId.parse(profileId)));
    }

    @Test
    void tenantRecordsUpsertAndDeleteTheTenantAndItsTrackingSettings() {
        final TenantId tenantId = TenantId.random();
        // The prefix "t" plus the first eight hex characters of a random UUID, such as t3f9a0c12,
        // keeps the subdomain unique, so subdomain lookups cannot find a tenant from another run.
        final String subdomain = "t" + UUID.randomUUID().toString().substring(0, 8);
        // This one tenant record carries both the msTeamsSettings flag and the tracking settings,
        // and the assertions below expect both to be stored.
        send("just.tenants", tenantId.getId().toString(), "{\"id\":\"" + tenantId.getId() + "\",\"name\":\"Acme\","
                + "\"subdomain\":\"" + subdomain + "\",\"msTeamsSettings\":{\"enabled\":true},"
                + "\"trackingSettings\":{\"matomoUrl\":\"http://m\",\"matomoSiteId\":\"3\",\"matomoAuthToken\":\"x\"}}");

        // two listeners store the tenant and its settings, each in its own time
        await().ignoreExceptions().untilAsserted(() -> {
            // ignoreExceptions is needed because block() returns null until the tenant is stored,
            // and the chained call then throws a NullPointerException instead of failing the
            // assertion.
            assertThat(_tenantService.getTenantBySubdomain(subdomain).block().isMsTeamsEnabled()).isTrue();
            assertThat(_trackingSettingsService.findSettings(tenantId).block().getMatomoSiteId()).isEqualTo("3");
        });
        // a save that fails (the site id is longer than its column) fails the upsert
        assertThatThrownBy(() -> _trackingSettingsService.upsertSettings(tenantId,
                new TrackingSettingsDto("x", "http://m", "4".repeat(256))).block()).isInstanceOf(DataAccessException.class);

        // Subdomain routing is a shared configuration flag, so it is switched on only for these
        // two requests and switched off again in finally, where later tests find it off.
        _commonConfig.setSubdomainsEnabled(true);
        try {
            // The Host header picks the tenant by its subdomain, and the stored Teams flag must
            // appear both as X-Just-Teams and in a CSP that allows teams.microsoft.com.
            CLIENT.get().uri("/oauth2/login").header(HttpHeaders.HOST, subdomain + ".localhost:" + PORT).exchange()
                    .expectStatus().isOk().expectHeader().valueEquals("X-Just-Teams", "true")
                    .expectHeader().value(CspHeaderFilter.CONTENT_SECURITY_POLICY, csp -> assertThat(csp).contains("teams.microsoft.com"));
            // Prefixing "unknown-" gives a subdomain that no tenant owns, which must answer 404.
            CLIENT.get().uri("/oauth2/login").header(HttpHeaders.HOST, "unknown-" + subdomain + ".localhost:" + PORT)
                    .exchange().expectStatus().isNotFound();
        } finally {
            _commonConfig.setSubdomainsEnabled(false);
        }

        // Deleting the tenant must also remove its tracking settings, so both stores are checked
        // inside one wait.
        send("just.tenants", tenantId.getId().toString(), null);
        await().untilAsserted(() -> {
            assertThat(_tenantService.getTenant(tenantId).blockOptional()).isEmpty();
            assertThat(_trackingSettingsService.findSettings(tenantId).blockOptional()).isEmpty();
        });
    }

    @Test
    void registrationsAreSavedListedAndDeletedWhileBrowsersKeepTheJustLogin() {
        // Client registrations travel as protobuf bytes, so a separate template with String keys
        // and byte-array values is built from the embedded broker's producer properties.
        final KafkaTemplate<String, byte[]> protobuf = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(
                KafkaTestUtils.producerProps(_broker), new StringSerializer(), new ByteArraySerializer()));
        final String id = "idp-" + UUID.randomUUID();
        final ClientRegistration registration = ClientRegistration.newBuilder().setRegistrationId(id)
                .setClientName("Corporate IdP").setClientId("corp").setClientSecret("s")
                .setAuthorizationGrantType("authorization_code").setScope("openid, profile")
                .setAuthorizationUri("http://idp.test/authorize").setTokenUri("http://idp.test/token")
                .setUserNameAttribute("sub").addTargets(ClientRegistration.Target.DESKTOP)
                .setDefaultProvider(true).setEnabled(true).build();
        try {
            // join waits for the send to complete, so the await below measures only consumption.
            protobuf.send("just.admin.oauth_client_registration", id, registration.toByteArray()).join();
            // The registration targets DESKTOP, and the wait lists desktop clients until its id
            // appears.
            await().untilAsserted(() -> assertThat(_registrationService.getAllDesktopClients(null)
                    .map(r -> r.getRegistrationId()).collectList().block()).contains(id));
            // The scope "openid, profile" is stored as "openid,profile", so whitespace after the
            // comma is dropped on the way in.
            assertThat(_registrations.findById(id).block().getScope()).isEqualTo("openid,profile");
            // Even with this enabled default provider present, an HTML request is still sent to
            // the just-auth-login registration, and that registration's authorize redirect still
            // carries its own client_id.
            CLIENT.get().uri("/toro/x").accept(MediaType.TEXT_HTML).exchange().expectStatus().isFound()
                    .expectHeader().location("/oauth2/authorization/just-auth-login");
            CLIENT.get().uri("/oauth2/authorization/just-auth-login").accept(MediaType.TEXT_HTML).exchange()
                    .expectStatus().isFound().expectHeader().value(HttpHeaders.LOCATION,
                            location -> assertThat(location).startsWith("/auth/oauth2/authorize?").contains("client_id=just-auth-login"));

            // A null value with the same key deletes the registration.
            protobuf.send("just.admin.oauth_client_registration", id, null).join();
            await().untilAsserted(() -> assertThat(_registrations.existsById(id).block()).isFalse());
        } finally {
            // The delete in finally removes the registration when an assertion failed before the
            // null value was consumed, so it cannot leak into other tests' login flows.
            _registrationService.delete(id).block();
        }
    }

    @Test
    void externalIdMappingsAreHeldAndDropped() {
        final String profileId = newProfileId();
        final TenantId tenantId = TenantId.random();
        // The external id embeds the profile id, which keeps it unique for this run.
        final ExternalId externalId = new ExternalId("jdoe-" + profileId, "corp.test");
        send("just.persons.externalId", profileId, "{\"domain\":\"corp.test\",\"externalId\":\"jdoe-" + profileId
                + "\",\"tenantId\":\"" + tenantId.getId() + "\"}");
        // The mapping is looked up by tenant and external id and must resolve to the record's key
        // read as a profile id.
        await().until(() -> ProfileId.parse(profileId).equals(_externalIdMapper.lookupInternalId(tenantId, externalId)));

        send("just.persons.externalId", profileId, null);
        // Once the null value is consumed, lookupInternalId returns null for the same pair.
        await().until(() -> _externalIdMapper.lookupInternalId(tenantId, externalId) == null);
    }
}
