/*
 * Tests the pages and configuration the gateway serves itself. They cover the login page with its
 * IdP list and error codes, the logged-out page, the moved page when subdomains are on, and the
 * mobile IdP configuration. IdP registrations and settings added here are removed or reset in
 * finally blocks for the other test classes. The last test builds IdpConfigController directly
 * with mocks to check how the subdomain enters the URLs.
 */
package de.braretix.gateway.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.braretix.gateway.GatewayTestSupport;
import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.controller.model.IdpMobileConfig;
import de.braretix.gateway.security.TenantSubdomainService;
import de.braretix.gateway.security.oauth2.ClientTarget;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;
import de.braretix.gateway.security.oauth2.JustLoginClients;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;

import reactor.core.publisher.Mono;

class PagesTest extends GatewayTestSupport {

    @Autowired
    private JustClientRegistrationService _registrationService;

    @Autowired
    private JustCommonConfigurationProperties _commonConfig;

    @Autowired
    private ConfigurableEnvironment _environment;

    @Autowired
    private RefreshScope _refreshScope;

    @Test
    void loginPageListsTheSharedDesktopIdpsOrShowsTheError() {
        // A random suffix keeps the id and name from clashing with registrations left by other
        // tests.
        final String id = "shared-" + UUID.randomUUID();
        // The DESKTOP target is placed under the "targets" key of the provider metadata, where the
        // login page looks for desktop IdPs.
        _registrationService.save(ClientRegistration.withRegistrationId(id).clientId("c").clientName("Shared " + id)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("http://localhost/cb")
                .authorizationUri("http://idp.test/a").tokenUri("http://idp.test/t").userNameAttributeName("sub")
                .providerConfigurationMetadata(Map.of("targets", Set.of(ClientTarget.DESKTOP))).build()).block();
        try {
            // The page must link the built-in login and name the new IdP, but must not link its
            // authorization endpoint directly.
            CLIENT.get().uri("/oauth2/login").exchange().expectStatus().isOk().expectBody(String.class)
                    .value(page -> assertThat(page).contains("href=\"/oauth2/authorization/just-auth-login\"", "Shared " + id)
                            .doesNotContain("/oauth2/authorization/" + id));
            // A known error code gives 401 and no IdP list. An unknown code gives 400 and is shown
            // as UNKNOWN.
            CLIENT.get().uri("/oauth2/login?errorCode=IDP_NOT_FOUND").exchange().expectStatus().isUnauthorized()
                    .expectBody(String.class).value(page -> assertThat(page).contains("IDP_NOT_FOUND").doesNotContain(id));
            CLIENT.get().uri("/oauth2/login?errorCode=whatever").exchange().expectStatus().isBadRequest()
                    .expectBody(String.class).value(page -> assertThat(page).contains("UNKNOWN"));
        } finally {
            _registrationService.delete(id).block();
        }
        final String profileId = newProfileId();
        activate(profileId);
        // After a browser login, the logged-out page offers the way back to /oauth2/login.
        CLIENT.get().uri("/just/loggedOut").cookie("just-id", browserLogin(profileId)).exchange().expectStatus().isOk()
                .expectBody(String.class).value(page -> assertThat(page).contains("/oauth2/login"));
    }

    @Test
    void withSubdomainsBrowsersOnTheMainDomainAreSentToTheMovedPage() {
        // The flag is set in the environment and on the bound properties object, and refreshAll
        // rebuilds refresh-scoped beans so they see it.
        _environment.getPropertySources().addFirst(new MapPropertySource("pages-test",
                Map.of("just.common.subdomainsEnabled", "true")));
        _commonConfig.setSubdomainsEnabled(true);
        _refreshScope.refreshAll();
        try {
            // On the main domain, an HTML request is redirected to /moved.html.
            CLIENT.get().uri("/toro/x").accept(MediaType.TEXT_HTML).exchange()
                    .expectStatus().isFound().expectHeader().location("/moved.html");
            CLIENT.get().uri("/moved.html").accept(MediaType.TEXT_HTML).exchange().expectStatus().isOk()
                    .expectHeader().contentType(MediaType.TEXT_HTML)
                    .expectBody(String.class).value(page -> assertThat(page).contains("This address has moved"));
        } finally {
            // All three changes are undone so later tests run without subdomains.
            _environment.getPropertySources().remove("pages-test");
            _commonConfig.setSubdomainsEnabled(false);
            _refreshScope.refreshAll();
        }
    }

    @Test
    void mobileIdpConfigHasTheDefaultAndTheJustEntry() {
        // With no mobile registration, the default entry is the built-in mobile client. The just
        // entry uses the same endpoint with federation=false added.
        CLIENT.get().uri("/gateway/config/idps/mobile").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.default.clientId").isEqualTo("just-login-mobile")
                .jsonPath("$.default.scopes[0]").isEqualTo("api")
                .jsonPath("$.default.authorizationUri").isEqualTo(BASE_URL + "/auth/oauth2/authorize")
                .jsonPath("$.just.authorizationUri").isEqualTo(BASE_URL + "/auth/oauth2/authorize?federation=false")
                .jsonPath("$.just.tokenUri").isEqualTo(BASE_URL + "/auth/oauth2/token");

        final String id = "mobile-" + UUID.randomUUID();
        _registrationService.save(ClientRegistration.withRegistrationId(id).clientId("corp-mobile")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("http://localhost/cb")
                .authorizationUri("http://localhost/a").tokenUri("http://localhost/t").userNameAttributeName("sub")
                .providerConfigurationMetadata(Map.of("targets", Set.of(ClientTarget.MOBILE_SOCIAL))).build()).block();
        try {
            // Once a MOBILE_SOCIAL registration exists, it becomes the default, while the just
            // entry stays with the built-in client.
            CLIENT.get().uri("/gateway/config/idps/mobile").exchange().expectStatus().isOk().expectBody()
                    .jsonPath("$.default.clientId").isEqualTo("corp-mobile")
                    .jsonPath("$.default.tokenUri").isEqualTo("http://localhost/t")
                    .jsonPath("$.just.clientId").isEqualTo("just-login-mobile");
        } finally {
            _registrationService.delete(id).block();
        }
    }

    @Test
    void mobileIdpUrlsCarryTheSubdomainWhenEnabled() {
        // A plain properties object, not the context's bean, so the flag change affects only this
        // controller.
        final JustCommonConfigurationProperties config = new JustCommonConfigurationProperties();
        config.setSubdomainsEnabled(true);
        final TenantSubdomainService subdomains = mock(TenantSubdomainService.class);
        final ServerHttpRequest request = mock(ServerHttpRequest.class);
        // The mocked service reports the subdomain "acme" for this request.
        when(subdomains.getSubdomain(request)).thenReturn(Mono.just("acme"));
        final JustLoginClients clients = new JustLoginClients("secret", "mobile", "https://example.test:8443");
        final JustClientRegistrationService registrations = mock(JustClientRegistrationService.class);
        // Returning the built-in mobile client as the MOBILE_SOCIAL registration makes the default
        // entry use the same URLs as the just entry.
        when(registrations.getMobileClientRegistrationForTarget(ClientTarget.MOBILE_SOCIAL))
                .thenReturn(Mono.just(clients.getMobileClient()));
        final IdpConfigController controller = new IdpConfigController(subdomains, config, clients, registrations);

        final Map<String, IdpMobileConfig> configs = controller.getMobileIdpConfigsMap(request).block().getBody();

        assertThat(configs.get(IdpConfigController.JUST_IDP_KEY).getAuthorizationUri())
                .isEqualTo("https://acme.example.test:8443/auth/oauth2/authorize?federation=false");
        assertThat(configs.get(IdpConfigController.DEFAULT_IDP_KEY).getTokenUri())
                .isEqualTo("https://acme.example.test:8443/auth/oauth2/token");
    }
}
