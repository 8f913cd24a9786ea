/*
 * Stores an OAuth2 client registration as one flat table row and converts it to and from Spring
 * Security's ClientRegistration. Values that ClientRegistration has no field for (tenant, targets,
 * default flag, end-session endpoint, version) travel in the provider configuration metadata map.
 * toClientRegistration writes them under keys that fromClientRegistration and updateFrom read back
 * by the same names. Scopes and targets are kept as comma-delimited strings and split into sets on
 * the way out. updateFrom keeps the stored version, so a later save is checked against the row it
 * was loaded from.
 */
package de.braretix.gateway.domain.idp;

import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.security.oauth2.ClientTarget;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.util.StringUtils;

/**
 * Lombok generates the accessors, equals/hashCode without version, an all-args constructor and a
 * builder; its toBuilder copy is what updateFrom edits.
 */
@Data
@AllArgsConstructor
@SuppressWarnings("MissingJavadocType")
@Builder(toBuilder = true)
@Table("client_registration")
public class JustClientRegistration {

    @Id
    @Column("registration_id")
    private String registrationId;
    @Column("tenant_id")
    private @Nullable TenantId tenantId;
    @Column("client_id")
    private String clientId;
    @Column("client_secret")
    private @Nullable String clientSecret;
    @Column("client_name")
    private String clientName;
    @Column("username_attribute")
    private String userNameAttribute;
    @Column("jwk_set_uri")
    private @Nullable String jwkSetUri;
    @Column("issuer_uri")
    private @Nullable String issuerUri;
    @Column("token_uri")
    private String tokenUri;
    @Column("authorization_uri")
    private String authorizationUri;
    @Column("authorization_grant_type")
    private String authorizationGrantType;
    /**
     * Comma-separated names, each passed to ClientTarget.valueOf when converting, so every entry
     * must be a name that method accepts.
     */
    @Column("targets")
    private @Nullable String targets;
    @Column("default_provider")
    private boolean defaultProvider;
    @Column("user_info_uri")
    private @Nullable String userInfoUri;
    @Column("scope")
    private String scope;
    @Column("redirect_uri")
    private String redirect_uri;
    @Column("end_session_endpoint")
    private @Nullable String end_session_endpoint;

    /**
     * Spring Data checks and increments this on save for optimistic locking; it is excluded from
     * equality, so two rows that differ only in version compare equal.
     */
    @Version
    @Column("version")
    @EqualsAndHashCode.Exclude
    private final long version;

    public ClientRegistration toClientRegistration() {
        // A HashMap is used because tenantId and end_session_endpoint may be null, and the map has
        // to hold null values.
        final Map<String, Object> metadata = new HashMap<>();
        metadata.put("tenantId",
            tenantId != null
                ? tenantId.asString()
                : null
        );
        // A null or empty column gives an empty set; for example, "A,B" becomes {valueOf("A"),
        // valueOf("B")}.
        metadata.put("targets",
            StringUtils.commaDelimitedListToSet(targets).stream()
                .map(ClientTarget::valueOf)
                .collect(Collectors.toUnmodifiableSet())
        );
        metadata.put("defaultProvider", defaultProvider);
        metadata.put("end_session_endpoint", end_session_endpoint);
        // Only a positive version is exported. An absent key reads back as 0 in
        // fromClientRegistration, so the round trip gives the same value either way.
        if (version > 0) {
            metadata.put("version", version);
        }

        // The scope column is split at commas, so "openid,profile" gives {openid, profile}. The
        // grant type is rebuilt from its stored string value.
        return ClientRegistration
            .withRegistrationId(registrationId)
            .clientId(clientId)
            .clientSecret(clientSecret)
            .clientName(clientName)
            .tokenUri(tokenUri)
            .issuerUri(issuerUri)
            .authorizationUri(authorizationUri)
            .userInfoUri(userInfoUri)
            .userNameAttributeName(userNameAttribute)
            .jwkSetUri(jwkSetUri)
            .scope(StringUtils.commaDelimitedListToSet(scope))
            .authorizationGrantType(new AuthorizationGrantType(authorizationGrantType))
            .providerConfigurationMetadata(metadata)
            .redirectUri(redirect_uri)
            .build();
    }

    public static JustClientRegistration fromClientRegistration(
        final ClientRegistration client
    ) {
        // Provider details, the user-info endpoint and the required URIs are null-checked, so a
        // registration that lacks them fails here with a NullPointerException.
        final var providerDetails = Objects.requireNonNull(client.getProviderDetails());
        final var userInfoEndpoint = Objects.requireNonNull(providerDetails.getUserInfoEndpoint());
        Map<String, Object> metadata = providerDetails.getConfigurationMetadata();

        // The cast expects the Long that toClientRegistration boxes from the long field; a number
        // stored as another type would fail the cast.
        Long version = (Long) metadata.get("version");
        if (version == null) {
            version = 0L;
        }
        var tenantId = TenantId.parseOrNull(
            (String) metadata.get("tenantId")
        );

        // A missing targets entry is written as an empty string, not null, and converts back to an
        // empty set. A missing defaultProvider key defaults to false.
        return JustClientRegistration.builder()
            .registrationId(client.getRegistrationId())
            .clientId(client.getClientId())
            .clientSecret(client.getClientSecret())
            .clientName(client.getClientName())
            .issuerUri(providerDetails.getIssuerUri())
            .tokenUri(Objects.requireNonNull(providerDetails.getTokenUri()))
            .authorizationUri(Objects.requireNonNull(providerDetails.getAuthorizationUri()))
            .userInfoUri(userInfoEndpoint.getUri())
            .userNameAttribute(Objects.requireNonNull(userInfoEndpoint.getUserNameAttributeName()))
            .jwkSetUri(providerDetails.getJwkSetUri())
            .scope(StringUtils.collectionToCommaDelimitedString(client.getScopes()))
            .authorizationGrantType(client.getAuthorizationGrantType().getValue())
            .tenantId(tenantId)
            .targets(
                StringUtils.collectionToCommaDelimitedString((Collection<?>) metadata.get("targets"))
            )
            .defaultProvider((Boolean) metadata.getOrDefault("defaultProvider", false))
            .end_session_endpoint((String) metadata.get("end_session_endpoint"))
            .version(version)
            .redirect_uri(Objects.requireNonNull(client.getRedirectUri()))
            .build();
    }

    /**
     * Accepts only a registration with the same id and throws IllegalArgumentException otherwise.
     * It copies every field except registrationId and version from the given client onto a copy of
     * this row, so the result keeps the stored version and saving it updates the existing row. Any
     * version in the client's metadata is ignored.
     */
    public JustClientRegistration updateFrom(final ClientRegistration client) {
        if (!registrationId.equals(client.getRegistrationId())) {
            throw new IllegalArgumentException();
        }

        final var providerDetails = Objects.requireNonNull(client.getProviderDetails());
        final var userInfoEndpoint = Objects.requireNonNull(providerDetails.getUserInfoEndpoint());
        Map<String, Object> metadata = providerDetails.getConfigurationMetadata();
        return toBuilder()
            .clientId(client.getClientId())
            .clientSecret(client.getClientSecret())
            .clientName(client.getClientName())
            .issuerUri(providerDetails.getIssuerUri())
            .tokenUri(Objects.requireNonNull(providerDetails.getTokenUri()))
            .authorizationUri(Objects.requireNonNull(providerDetails.getAuthorizationUri()))
            .userInfoUri(userInfoEndpoint.getUri())
            .userNameAttribute(Objects.requireNonNull(userInfoEndpoint.getUserNameAttributeName()))
            .jwkSetUri(providerDetails.getJwkSetUri())
            .scope(StringUtils.collectionToCommaDelimitedString(client.getScopes()))
            .authorizationGrantType(client.getAuthorizationGrantType().getValue())
            .tenantId(
                TenantId.parseOrNull(
                    (String) metadata.get("tenantId")
                )
            )
            .redirect_uri(Objects.requireNonNull(client.getRedirectUri()))
            .targets(
                StringUtils.collectionToCommaDelimitedString((Collection<?>) metadata.get("targets"))
            )
            .defaultProvider((Boolean) metadata.getOrDefault("defaultProvider", false))
            .end_session_endpoint((String) metadata.get("end_session_endpoint"))
            .build();
    }
}
