/*
 * Keeps the gateway's OAuth client registrations in step with a Kafka topic of protobuf records
 * keyed by registration id. listen deletes the registration when the payload is null; otherwise it
 * converts the record into a Spring ClientRegistration and saves it. Conversion starts from issuer
 * discovery when an issuer URI is set, overlays the record's own fields, and then rebuilds the
 * result with extra provider metadata for tenant, targets and default provider. A record whose
 * conversion throws IllegalArgumentException causes a delete instead of a save.
 */
package de.braretix.gateway.kafka;

import com.google.common.collect.Maps;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.security.oauth2.ClientTarget;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;
import de.braretix.generated.proto.ClientRegistration;

import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ClientRegistrationConsumer {

  public static final String OAUTH_TOPIC = "just.admin.oauth_client_registration";

  /**
   * Metadata key holding the tenant id, or null for a shared registration without a tenant.
   */
  private static final String TENANT_ID_KEY = "tenantId";
  private static final Logger LOG = LoggerFactory.getLogger(ClientRegistrationConsumer.class);

  private final JustClientRegistrationService _registrationService;
  /**
   * Base URL for redirect URIs when subdomains are disabled, read from
   * just.common.system.domainprefix.
   */
  private final String _domainPrefix;
  private final JustCommonConfigurationProperties _commonConfig;

  @Autowired
  public ClientRegistrationConsumer(
      final JustClientRegistrationService registrationService,
      @Value("${just.common.system.domainprefix}") final String domainPrefix,
      final JustCommonConfigurationProperties commonConfig) {
    _registrationService = registrationService;
    _domainPrefix = domainPrefix;
    _commonConfig = commonConfig;
  }

  /**
   * The record key is the registration id, so deletes work even without a payload. save and delete
   * are started with subscribe() and not awaited. The catch therefore covers only exceptions
   * thrown while the registration is being built, not failures of the save itself.
   */
  @KafkaListener(
      topics = OAUTH_TOPIC,
      containerFactory = "registrationListenerContainerFactory")
  public void listen(
      @Header(KafkaHeaders.RECEIVED_KEY) final String clientRegistrationId,
      @Payload(required = false) @Nullable final ClientRegistration clientRegistration) {
    if (clientRegistration == null) {
      LOG.info("Deleting clientRegistrationId: {}", clientRegistrationId);
      _registrationService.delete(clientRegistrationId).subscribe();
    } else {
      LOG.info("Received clientRegistrationId: {}", clientRegistrationId);
      // IllegalArgumentException can come from issuer discovery or from builder validation in
      // build(). The registration id is then deleted, so no earlier saved version of it stays
      // active.
      try {
        _registrationService.save(from(clientRegistration)).subscribe();
      } catch (final IllegalArgumentException e) {
        LOG.error(
            "Skipping/Removing clientRegistration: {} Reason: {}",
            clientRegistrationId,
            e.getLocalizedMessage());
        _registrationService.delete(clientRegistrationId).subscribe();
      }
    }
  }

  /**
   * Maps the protobuf record onto a Spring registration in two builds. The first applies client
   * fields and optional manual endpoints. The second copies the first and replaces its provider
   * configuration metadata with an extended map.
   */
  private org.springframework.security.oauth2.client.registration.ClientRegistration from(
      final ClientRegistration clientRegistration) {
    // service discovery url and client configuration
    final org.springframework.security.oauth2.client.registration.ClientRegistration.Builder builder =
        getBuilder(clientRegistration);
    // These values override anything discovery filled in. With subdomains enabled, the redirect
    // URI keeps Spring's {baseScheme}/{baseHost}/{basePort} placeholders, which are filled from
    // each request, so the host follows the incoming request; otherwise it is fixed under the
    // domain prefix. For scopes, all whitespace is removed before splitting on commas, so "openid,
    // profile ,email" yields openid, profile and email.
    builder
        .registrationId(clientRegistration.getRegistrationId())
        .clientName(clientRegistration.getClientName())
        .clientId(clientRegistration.getClientId())
        .clientSecret(clientRegistration.getClientSecret())
        .issuerUri(clientRegistration.getIssuerUri())
        .redirectUri(
            _commonConfig.isSubdomainsEnabled()
                ? "{baseScheme}://{baseHost}{basePort}/login/oauth2/code/{registrationId}"
                : _domainPrefix + "/login/oauth2/code/{registrationId}")
        .scope(clientRegistration.getScope().replaceAll("\\s+", "").split(","))
        .userNameAttributeName(clientRegistration.getUserNameAttribute())
        .authorizationGrantType(new AuthorizationGrantType(clientRegistration.getAuthorizationGrantType()));
    // In manual mode the four endpoint URIs come from the record and replace any discovered ones.
    // In automatic mode they come only from issuer discovery.
    if (!clientRegistration.getAutomaticMode()) {
      // override urls if not in automatic mode
      builder
          .authorizationUri(clientRegistration.getAuthorizationUri())
          .tokenUri(clientRegistration.getTokenUri())
          .userInfoUri(clientRegistration.getUserInfoUri())
          .jwkSetUri(clientRegistration.getJwkSetUri());
    }

    // The discovered metadata is copied into a new HashMap so that entries can be added while
    // keeping whatever discovery supplied.
    final org.springframework.security.oauth2.client.registration.ClientRegistration registration = builder.build();
    // add additional infos to metadata
    final Map<String, Object> metadata =
        Maps.newHashMap(registration.getProviderDetails().getConfigurationMetadata());
    // An unset tenant reads as "" in protobuf; it is a shared registration without tenant.
    metadata.put(TENANT_ID_KEY,
        StringUtils.hasText(clientRegistration.getTenantId()) ? clientRegistration.getTenantId() : null);
    // Targets are stored as an unmodifiable set of ClientTarget converted from the record's list.
    metadata.put(
        "targets",
        clientRegistration.getTargetsList().stream()
            .map(ClientTarget::from)
            .collect(Collectors.toUnmodifiableSet()));
    metadata.put(
        "defaultProvider",
        clientRegistration.getDefaultProvider());
    // withClientRegistration copies every field of the first build, so only the metadata differs;
    // build() validates the result again.
    return org.springframework.security.oauth2.client.registration.ClientRegistration
        .withClientRegistration(registration)
        .providerConfigurationMetadata(metadata)
        .build();
  }

  /**
   * With an issuer URI, fromIssuerLocation fetches the provider's discovery metadata while the
   * record is processed and pre-fills the endpoints. Without one, the builder starts empty apart
   * from the registration id. In both cases from() sets the registration id again.
   */
  private org.springframework.security.oauth2.client.registration.ClientRegistration.Builder getBuilder(
      final ClientRegistration clientRegistration) {
    return StringUtils.hasText(clientRegistration.getIssuerUri())
        ? ClientRegistrations.fromIssuerLocation(clientRegistration.getIssuerUri())
        : org.springframework.security.oauth2.client.registration.ClientRegistration
            .withRegistrationId(clientRegistration.getRegistrationId());
  }
}
