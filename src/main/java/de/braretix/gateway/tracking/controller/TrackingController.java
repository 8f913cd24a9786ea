/*
 * Serves GET /gateway/analytics/track and answers 204 No Content immediately, without waiting for
 * the tracking work. The tenant is read from the principal: the "tenantId" claim of a JWT token,
 * or the tenant of a JustAuthToken. Without a tenant nothing is recorded. Otherwise
 * TrackingService.track is scheduled asynchronously with the raw "t" parameter, the headers and
 * the request.
 */
package de.braretix.gateway.tracking.controller;

import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.security.JustAuthToken;
import de.braretix.gateway.tracking.TrackingService;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.security.Principal;
import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.webflux.ProxyExchange;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping({"/gateway/analytics"})
public class TrackingController {

  private static final Logger                 LOG                        = LoggerFactory.getLogger(TrackingController.class);
  private final TrackingService               _trackingService;

  public TrackingController(final TrackingService trackingService) {
    _trackingService = trackingService;
  }

  // The "t" parameter is the JSON text that TrackingService parses into the record's target.
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @GetMapping("/track")
  Mono<Void> track(
      @RequestParam("t") final String t,
      @RequestHeader final HttpHeaders headers,
      final ProxyExchange<byte[]> proxy,
      final ServerHttpRequest request,
      final Principal principal) {

    TenantId tenantId = extractTenantId(principal);

    // The response is still 204, so callers cannot tell skipped tracking from recorded tracking.
    if (tenantId == null) {
      LOG.warn("no tenantId, no tracking");
      return Mono.empty();
    }

    // Mono.delay emits on Reactor's parallel scheduler, so serialization and the Kafka send run
    // off the request path; errors there never reach the response.
    Mono
        .delay(Duration.ofMillis(0))
        .subscribe(l -> _trackingService.track(t, tenantId, headers, request));

    return Mono.empty();
  }


  private @Nullable TenantId extractTenantId(final Principal principal) {
    if (principal instanceof JwtAuthenticationToken jwtAuthenticationToken) {
      // A missing claim returns null, which stops tracking for this request.
      String tenantId = (String) jwtAuthenticationToken.getCustomJwtClaims().get("tenantId");
      if (tenantId != null) {
        return TenantId.parse(tenantId);
      }
    } else if (principal instanceof JustAuthToken token) {
      return token.getTenantId();
    }
    return null;
  }

}
