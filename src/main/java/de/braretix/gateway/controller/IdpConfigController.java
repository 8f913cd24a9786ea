/*
 * Serves a GET endpoint that gives mobile clients the OAuth2 settings for two identity providers.
 * The first is a social, federating registration that the registration service looks up
 * reactively. The second is a fixed registration from the login clients. When subdomains are
 * enabled, the tenant subdomain is resolved from the request and put in front of the host of both
 * providers' authorization and token URIs. Only the fixed provider's authorization URI also gets a
 * federation=false query. The lookup and the optional subdomain are zipped, and both configs are
 * returned in one map.
 */
package de.braretix.gateway.controller;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.controller.model.IdpMobileConfig;
import de.braretix.gateway.security.TenantSubdomainService;
import de.braretix.gateway.security.oauth2.ClientTarget;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;
import de.braretix.gateway.security.oauth2.JustLoginClients;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping(IdpConfigController.MAPPING)
@RefreshScope
public class IdpConfigController {

    /**
     * Map key of the default Identity Provider configuration, which allows federation.
     */
    static final String DEFAULT_IDP_KEY = "default";

    /**
     * Map key of the Just Identity Provider configuration, which disallows federation.
     */
    static final String JUST_IDP_KEY = "just";

    /**
     * Resolves to "/gateway/config/idps", so the handler below answers
     * "/gateway/config/idps/mobile".
     */
    public static final String MAPPING = Mappings.CONFIG_PATH + "/idps";

    private final TenantSubdomainService _tenantSubdomainService;
    private final JustCommonConfigurationProperties _commonConfig;
    private final JustLoginClients _justLoginClients;
    private final JustClientRegistrationService _clientRegistrationService;

    protected IdpConfigController(
            final TenantSubdomainService tenantSubdomainService,
            final JustCommonConfigurationProperties commonConfig,
            final JustLoginClients justLoginClients,
            final JustClientRegistrationService clientRegistrationService) {
        _tenantSubdomainService = tenantSubdomainService;
        _commonConfig = commonConfig;
        _justLoginClients = justLoginClients;
        _clientRegistrationService = clientRegistrationService;
    }

    /**
     * Retrieves the mobile configurations of the default and the Just Identity Provider,
     * keyed by {@link #DEFAULT_IDP_KEY} and {@link #JUST_IDP_KEY}.
     */
    @GetMapping(value = "/mobile")
    public Mono<ResponseEntity<Map<String, IdpMobileConfig>>> getMobileIdpConfigsMap(final ServerHttpRequest request) {

        // This is read when the method is called, before anything subscribes to the returned Mono.
        ClientRegistration justMobileClientRegistration = _justLoginClients.getMobileClient();

        // With subdomains disabled, an empty Mono is used. Turning it into Optional.empty below
        // keeps zipWith emitting, because zipping with an empty source completes with no value and
        // no response.
        final Mono<String> subdomainMono = _commonConfig.isSubdomainsEnabled()
            ? _tenantSubdomainService.getSubdomain(request)
            : Mono.empty();

        // If the social registration lookup completes empty, the returned Mono is empty as well.
        return _clientRegistrationService.getMobileClientRegistrationForTarget(ClientTarget.MOBILE_SOCIAL)
            .zipWith(subdomainMono.map(Optional::of).defaultIfEmpty(Optional.empty()))
            .map(tuple -> {

                ClientRegistration defaultMobileClientRegistration = tuple.getT1();
                Optional<String> subdomain = tuple.getT2();

                // An absent subdomain is passed as null, so buildUrl leaves the host unchanged.
                Map<String, IdpMobileConfig> mobileConfigMap = Map.of(
                    DEFAULT_IDP_KEY,
                    toIdpMobileConfig(defaultMobileClientRegistration, subdomain.orElse(null), true),
                    JUST_IDP_KEY,
                    toIdpMobileConfig(justMobileClientRegistration, subdomain.orElse(null), false)
                );

                return ResponseEntity.ok().body(mobileConfigMap);
            });
    }

    private IdpMobileConfig toIdpMobileConfig(
            final ClientRegistration clientRegistration, final @Nullable String subdomain,
            final boolean allowFederation) {

        String clientId = clientRegistration.getClientId();
        Set<String> scopes = clientRegistration.getScopes();
        ClientRegistration.ProviderDetails providerDetails =
            Objects.requireNonNull(clientRegistration.getProviderDetails());
        String rawAuthorizationUri = Objects.requireNonNull(providerDetails.getAuthorizationUri());
        String rawTokenUri = Objects.requireNonNull(providerDetails.getTokenUri());

        // Only the non-federating provider gets a query. A null query removes any query that was
        // already on the raw URI.
        String authorizationUri = buildUrl(
            rawAuthorizationUri, subdomain, allowFederation ? null : "federation=false");
        // The token URI never gets a query, only the subdomain prefix.
        String tokenUri = buildUrl(rawTokenUri, subdomain, null);

        return new IdpMobileConfig(clientId, scopes, authorizationUri, tokenUri);
    }

    /**
     * Rebuilds the URL from the parts of baseUrl, keeping scheme, user info, port, path and
     * fragment, and replacing the query with queryString. For example, host "login", subdomain
     * "acme" and query "federation=false" give host "acme.login" and query "federation=false".
     */
    private String buildUrl(
            final String baseUrl, final @Nullable String subdomain,
            final @Nullable String queryString) {

        try {
            URI baseUri = URI.create(baseUrl);

            // The multi-argument URI constructor quotes characters that are illegal in each part.
            // toURL then needs a scheme that URL supports.
            return new URI(
                baseUri.getScheme(),
                baseUri.getUserInfo(),
                (subdomain != null ? subdomain + "." : "") + baseUri.getHost(),
                baseUri.getPort(),
                baseUri.getPath(),
                queryString,
                baseUri.getFragment()).toURL().toExternalForm();

        } catch (URISyntaxException | MalformedURLException e) {
            // The checked exceptions are wrapped in an unchecked one so they can leave the
            // reactive map lambda, where Reactor turns them into an error signal.
            throw new SubdomainException("error while adding subdomain to url", e);
        }
    }

    private static class SubdomainException extends RuntimeException {

        public SubdomainException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
