/*
 * Resolves a request's tenant from the subdomain of its host. The base domain is taken once from
 * the configured prefix URL and compiled into a pattern. Each request host is matched against it,
 * and the part in front becomes the subdomain that TenantService looks up. The result is empty
 * when subdomains are disabled, or when the host is missing or does not match.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.domain.tenant.Tenant;
import de.braretix.gateway.domain.tenant.TenantService;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class TenantSubdomainService {

  private final TenantService _tenantService;

  private final Pattern _domainPattern;

  private final JustCommonConfigurationProperties _commonConfig;

  public TenantSubdomainService(
      TenantService tenantService,
      final JustCommonConfigurationProperties commonConfig,
      @Value("${just.common.system.domainprefix}") final String domainPrefix) {
    this._tenantService = tenantService;
    this._domainPattern = createDomainPattern(domainPrefix);
    this._commonConfig = commonConfig;
  }

  private static Pattern createDomainPattern(final String domainPrefix) {
    final URI baseUri = URI.create(domainPrefix);
    String baseDomain = baseUri.getHost();
    log.info("baseDomain: {}", baseDomain);

    // The base domain is quoted so its dots match literally. For base domain B, host acme.B gives
    // acme and a.b.B gives a.b, while the bare B does not match.
    return Pattern.compile("(.+)\\." + Pattern.quote(baseDomain));
  }

  public Mono<String> getSubdomain(ServerHttpRequest request) {
    // Deferred, so the URI is only read once something subscribes.
    return Mono.defer(
        () -> {
          final URI uri = request.getURI();
          var host = uri.getHost();
          if (StringUtils.isEmpty(host)) {
            log.warn("no host specified in uri: {}", uri);
            return Mono.empty();
          }
          final Matcher matcher = _domainPattern.matcher(host);
          if (matcher.matches()) {
            return Mono.just(matcher.group(1));
          }
          return Mono.empty();
        });
  }

  public Mono<Tenant> getTenantBySubdomain(Mono<String> subdomain) {
    return subdomain.flatMap(_tenantService::getTenantBySubdomain);
  }

  public Mono<Tenant> getTenantBySubdomain(ServerHttpRequest request) {
    // Checked on each call, so a disabled setting skips host parsing entirely.
    if (!_commonConfig.isSubdomainsEnabled()) {
      return Mono.empty();
    } else {
      return getTenantBySubdomain(getSubdomain(request));
    }
  }
}
