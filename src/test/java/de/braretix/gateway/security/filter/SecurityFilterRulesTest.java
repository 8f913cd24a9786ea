/*
 * Unit-tests two WebFilters with mocked tenant lookups. The CSP filter runs for every combination
 * of dev profile and Teams flag and must pick exactly one of four header constants, whose contents
 * are spot-checked. The subdomain filter runs for hosts under and outside the base domain and must
 * either complete or fail with NotFoundException.
 */
package de.braretix.gateway.security.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.security.TenantSubdomainService;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

class SecurityFilterRulesTest {

    /**
     * JUnit creates a new test instance for each invocation by default, so every parameter row
     * gets fresh mocks with no leftover stubbing.
     */
    private final TenantService _tenantService = mock(TenantService.class);
    private final TenantSubdomainService _subdomains = mock(TenantSubdomainService.class);

    @ParameterizedTest
    @CsvSource({ "false, false", "false, true", "true, false", "true, true" })
    void cspHeaderFollowsTheDevProfileAndTheTenantsTeamsFlag(final boolean dev, final boolean teams) {
        final MockEnvironment environment = new MockEnvironment();
        if (dev) {
            environment.setActiveProfiles("dev");
        }
        // With no tenant found by subdomain, only the getOnlyTenant stub can supply the Teams
        // flag.
        when(_subdomains.getTenantBySubdomain(any(org.springframework.http.server.reactive.ServerHttpRequest.class)))
                .thenReturn(Mono.empty());
        when(_tenantService.getOnlyTenant())
                .thenReturn(Mono.just(Tenant.builder().id(TenantId.random()).name("t").msTeamsEnabled(teams).build()));
        final MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/x"));

        // The chain only completes the response, so the headers present afterwards are the ones
        // the filter set.
        new CspHeaderFilter(_tenantService, _subdomains, environment)
                .filter(exchange, e -> e.getResponse().setComplete()).block();

        final String csp = exchange.getResponse().getHeaders().getFirst(CspHeaderFilter.CONTENT_SECURITY_POLICY);
        // The four cases map as follows: dev with Teams gives DEV_TEAMS_HEADER, dev alone gives
        // DEV_HEADER, Teams alone gives PROD_TEAMS_HEADER, and neither gives PROD_HEADER.
        assertThat(csp).isEqualTo(dev ? (teams ? CspHeaderFilter.DEV_TEAMS_HEADER : CspHeaderFilter.DEV_HEADER)
                : (teams ? CspHeaderFilter.PROD_TEAMS_HEADER : CspHeaderFilter.PROD_HEADER));
        // Only production headers carry upgrade-insecure-requests, only Teams headers allow
        // framing by teams.microsoft.com, and only dev headers open connect-src to ws, wss, http
        // and https.
        assertThat(csp.contains("upgrade-insecure-requests")).isEqualTo(!dev);
        assertThat(csp.contains("frame-ancestors teams.microsoft.com")).isEqualTo(teams);
        assertThat(csp.contains("connect-src 'self' ws: wss: http: https:")).isEqualTo(dev);
        // The JUST_TEAMS header is "true" with Teams and absent otherwise.
        assertThat(exchange.getResponse().getHeaders().getFirst(CspHeaderFilter.JUST_TEAMS_HEADER_NAME))
                .isEqualTo(teams ? "true" : null);
    }

    /**
     * A known subdomain passes and an unknown subdomain of example.test gets 404, while the base
     * domain itself and a foreign host pass without any tenant.
     */
    @ParameterizedTest
    @CsvSource({ "acme.example.test, true, true", "unknown.example.test, false, false",
        "example.test, false, true", "other.test, false, true" })
    void onlyKnownSubdomainsOfTheBaseDomainPass(final String host, final boolean known, final boolean passes) {
        final JustCommonConfigurationProperties config = new JustCommonConfigurationProperties();
        config.setSubdomainsEnabled(true);
        when(_subdomains.getTenantBySubdomain(any(org.springframework.http.server.reactive.ServerHttpRequest.class)))
                .thenReturn(known ? Mono.just(Tenant.builder().id(TenantId.random()).name("t").build()) : Mono.empty());
        // The chain completes empty, so the filter's own Mono decides between success and
        // NotFoundException.
        final WebFilterChain chain = e -> Mono.empty();

        final Mono<Void> filtered = new InvalidSubdomainFilter(_subdomains, config, "https://example.test")
                .filter(MockServerWebExchange.from(MockServerHttpRequest.get("https://" + host + "/x")), chain);

        // The outcome appears only when the Mono is subscribed, so block is what runs the check.
        if (passes) {
            filtered.block();
        } else {
            assertThatThrownBy(filtered::block).isInstanceOf(NotFoundException.class);
        }
    }
}
