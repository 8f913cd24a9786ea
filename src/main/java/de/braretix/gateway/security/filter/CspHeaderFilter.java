/*
 * Sets a Content-Security-Policy header on each response just before it is committed, picking one
 * of four header strings built once in the static block. The choice depends on whether the "dev"
 * profile is active and whether the tenant has Teams enabled. The tenant is looked up by request
 * subdomain, falling back to the only tenant, and is treated as not Teams-enabled when neither
 * finds one. Every variant is derived from the base rules by copying the map and overriding one
 * directive. LinkedHashMap keeps the directives in a stable order in the header.
 */
package de.braretix.gateway.security.filter;

import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantService;
import de.braretix.gateway.security.TenantSubdomainService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component
public class CspHeaderFilter implements WebFilter {
  public static final String JUST_TEAMS_HEADER_NAME = "X-Just-Teams";
  public static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";
  static final String FRAME_ANCESTORS_DIRECTIVE = "frame-ancestors";
  static final String CONNECT_SRC_DIRECTIVE = "connect-src";
  static final String UPGRADE_INSECURE_REQUESTS_DIRECTIVE = "upgrade-insecure-requests";

  /**
   * Directives shared by every variant. The map is unmodifiable, so variants must be built through
   * withRule.
   */
  static final Map<String, String> BASE_CSP_RULES;

  static final String SELF = "'self'";

  static final Map<String, String> PROD_RULES;
  static final Map<String, String> PROD_TEAMS_RULES;
  /**
   * Replaces the base connect-src "'self' https:" so that dev pages can also open ws:, wss: and
   * plain http: connections.
   */
  static final String DEV_CONNECT_SOURCE_RULE = SELF + " ws: wss: http: https:";

  static final Map<String, String> DEV_RULES;
  static final String DEV_HEADER;
  static final String DEV_TEAMS_HEADER;
  static final String PROD_HEADER;
  static final String PROD_TEAMS_HEADER;

  static {
    final LinkedHashMap<String, String> baseCspRulesBuilder = new LinkedHashMap<>();
    baseCspRulesBuilder.put("default-src", "'self'");
    baseCspRulesBuilder.put("object-src", "'self'");
    baseCspRulesBuilder.put("child-src", "'self'");
    baseCspRulesBuilder.put("worker-src", "'self' blob:");
    baseCspRulesBuilder.put("frame-src", "'self' https:");
    baseCspRulesBuilder.put("style-src", "'self' 'unsafe-inline'");
    baseCspRulesBuilder.put("font-src", "'self' data:");
    baseCspRulesBuilder.put("img-src", "'self' data: blob: https:");
    baseCspRulesBuilder.put("script-src", "'self' https: 'unsafe-inline'");
    baseCspRulesBuilder.put("base-uri", "'none'");
    baseCspRulesBuilder.put(FRAME_ANCESTORS_DIRECTIVE, "'self'");
    baseCspRulesBuilder.put(CONNECT_SRC_DIRECTIVE, "'self' https:");
    BASE_CSP_RULES = Collections.unmodifiableMap(baseCspRulesBuilder);

    // The empty value makes toCspValue emit the bare directive name. Because it is a new key, it
    // is appended after connect-src. PROD_TEAMS_RULES is derived from PROD_RULES, so it keeps this
    // directive too.
    PROD_RULES = withRule(BASE_CSP_RULES, UPGRADE_INSECURE_REQUESTS_DIRECTIVE, "");
    PROD_TEAMS_RULES = withTeamsSupport(PROD_RULES);

    // Putting an existing key keeps its position in the LinkedHashMap, so connect-src stays last
    // in the dev headers.
    DEV_RULES = withRule(BASE_CSP_RULES, CONNECT_SRC_DIRECTIVE, DEV_CONNECT_SOURCE_RULE);
    DEV_HEADER = toCspValue(DEV_RULES);
    DEV_TEAMS_HEADER = toCspValue(withTeamsSupport(DEV_RULES));
    PROD_HEADER = toCspValue(PROD_RULES);
    PROD_TEAMS_HEADER = toCspValue(PROD_TEAMS_RULES);
  }

  private final TenantService _tenantService;
  private final TenantSubdomainService _tenantSubdomainService;
  private final Environment _environment;

  public CspHeaderFilter(final TenantService tenantService,
                         final TenantSubdomainService tenantSubdomainService,
                         final Environment environment) {
    _tenantService = tenantService;
    _tenantSubdomainService = tenantSubdomainService;
    _environment = environment;
  }

  @Override
  @NullMarked
  public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
    // beforeCommit defers the tenant lookup until the response is about to be written. The header
    // is then applied to whatever response the chain produced, and the chain itself is not
    // delayed.
    exchange.getResponse().beforeCommit(() -> applyCSPHeader(exchange));
    return chain.filter(exchange);
  }

  private Mono<Void> applyCSPHeader(final ServerWebExchange exchange) {
    // Fallback order: first the tenant for the request's subdomain, then the single tenant. If
    // both are empty, the later switchIfEmpty turns the missing tenant into false.
    return _tenantSubdomainService.getTenantBySubdomain(exchange.getRequest())
                                  .switchIfEmpty(_tenantService.getOnlyTenant())
                                  .map(Tenant::isMsTeamsEnabled)
                                  .switchIfEmpty(Mono.just(false))
                                  .map(teamsEnabled -> {
                                    setCSPHeaders(exchange.getResponse(), teamsEnabled);
                                    return teamsEnabled;
                                  })
                                  .then();
  }

  private void setCSPHeaders(final ServerHttpResponse response, final boolean msTeamsEnabled) {
    // Evaluated on every response rather than cached.
    final boolean isDevMode = _environment.acceptsProfiles(Profiles.of("dev"));

    final String cspValue;
    if (msTeamsEnabled) {
      cspValue = isDevMode ? DEV_TEAMS_HEADER : PROD_TEAMS_HEADER;
    } else {
      cspValue = isDevMode ? DEV_HEADER : PROD_HEADER;
    }
    response.getHeaders()
            .set(CONTENT_SECURITY_POLICY, cspValue);

    // The Teams marker header is only ever added, never set to false.
    if (msTeamsEnabled) {
      response.getHeaders()
              .set(JUST_TEAMS_HEADER_NAME, "true");
    }
  }

  /**
   * Each entry becomes "name value", or just "name" when the value is empty, and the entries are
   * joined with "; " plus a trailing "; ". Example: {default-src='self',
   * upgrade-insecure-requests=""} gives "default-src 'self'; upgrade-insecure-requests; ".
   */
  static String toCspValue(final Map<String, String> cspRules) {
    return cspRules.entrySet()
                   .stream()
                   .map(entry -> entry.getKey() + (entry.getValue().isEmpty() ? "" : " " + entry.getValue()))
                   .collect(Collectors.joining("; ", "", "; "));
  }

  private static Map<String, String> withTeamsSupport(final Map<String, String> rules) {
    // Overrides frame-ancestors so the pages may be framed by the listed Teams hosts as well as by
    // the same origin.
    return withRule(rules, FRAME_ANCESTORS_DIRECTIVE, "teams.microsoft.com *.teams.microsoft.com *.cloud.microsoft 'self'");
  }

  /**
   * Works on a copy so the shared static maps stay unchanged. An existing directive keeps its
   * position, and a new one is appended.
   */
  private static Map<String, String> withRule(final Map<String, String> cspRules, final String directive, final String value) {
    final Map<String, String> replacedRules = new LinkedHashMap<>(cspRules);
    replacedRules.put(directive, value);
    return Collections.unmodifiableMap(replacedRules);
  }
}
