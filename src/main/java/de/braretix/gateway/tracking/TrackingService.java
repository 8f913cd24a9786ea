/*
 * Builds one tracking record per call and sends it to Kafka as JSON. The record holds the user
 * agent and referer headers, the remote IP cut down by anonymizeAddress, epoch seconds from the
 * injected clock, the target parsed from the caller's JSON, and the tenant id. Parse and
 * serialization errors are logged rather than thrown.
 */
package de.braretix.gateway.tracking;

import com.google.common.collect.Maps;

import de.braretix.gateway.ids.TenantId;

import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.ObjectMapper;

@Service
public class TrackingService {

  public static final  String TRACKING_TOPIC       = "tracking";
  private static final Pattern IP4_PATTERN         = Pattern.compile("^(\\d+\\.){3}", Pattern.CASE_INSENSITIVE);
  /**
   * Matches four leading colon-terminated hex groups, which may be empty, so
   * "2001:db8:0:1:aa:bb:cc:dd" becomes "2001:db8:0:1:" and then "2001:db8:0:1::".
   */
  private static final Pattern IP6_PATTERN         = Pattern.compile("^(?:[0-9a-f]*:){4}", Pattern.CASE_INSENSITIVE);
  private static final Logger  LOG                 = LoggerFactory.getLogger(TrackingService.class);

  private final KafkaTemplate<String, String> _kafkaTemplate;
  private final ObjectMapper                  _objectMapper;
  private final Clock                         _clock;

  public TrackingService(final KafkaTemplate<String, String> kafkaTemplate, final ObjectMapper objectMapper, final Clock clock) {
    _kafkaTemplate = kafkaTemplate;
    _objectMapper = objectMapper;
    _clock = clock;
  }

  public void track(final String trackingObject, final TenantId tenantId, final HttpHeaders headers, final ServerHttpRequest request) {
    // Absent headers are stored as null values in the record.
    String uaString = headers.getFirst("user-agent");
    String referer = headers.getFirst("referer");
    String remoteIp = getIpAddress(request);
    HashMap<String, Object> data = Maps.newHashMap();
    data.put("userAgent", uaString);
    data.put("referer", referer);
    data.put("ipAddress", remoteIp);
    data.put("time", String.valueOf(Instant.now(_clock).getEpochSecond()));
    // Stored as a nested object, or null when the tracking string cannot be parsed.
    data.put("target", extractTarget(trackingObject));
    data.put("tenantId", tenantId);

    try {
      String jsonData = _objectMapper.writeValueAsString(data);
      // The returned future is not awaited, so send failures after this point are not logged here.
      _kafkaTemplate.send(TRACKING_TOPIC, jsonData);
    } catch (JacksonException e) {
      // Only serialization failures land here; the record is then dropped.
      LOG.error("could not send tracking data: {}", data, e);
    }
  }

  /**
   * Yields null when the request has no remote address or anonymizeAddress finds no match.
   */
  private @Nullable String getIpAddress(final ServerHttpRequest request) {
    return Optional
        .ofNullable(request.getRemoteAddress())
        .map(adr -> anonymizeAddress(adr.getAddress().getHostAddress()))
        .orElse(null);
  }

  private @Nullable HashMap<String, String> extractTarget(final String trackingObject) {
    try {

      // The target must be a JSON object that deserializes into a String-to-String map; anything
      // else is logged and gives null.
      JavaType mapType = _objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class);
      return _objectMapper.readValue(trackingObject, mapType);
    } catch (JacksonException e) {
      LOG.error("Could not parse target object: {}", trackingObject, e);
      return null;
    }
  }

  public static @Nullable String anonymizeAddress(final @Nullable String ip) {
    if (ip == null) {
      return null;
    }

    Matcher ipMatcher = IP4_PATTERN.matcher(ip);
    if (ipMatcher.find()) {
      return ipMatcher.group(0) + "0";
    }

    ipMatcher = IP6_PATTERN.matcher(ip);
    if (ipMatcher.find()) {
      return ipMatcher.group(0) + ":";
    }

    // Reached for addresses neither pattern fits, such as the compressed "fe80::1", which has only
    // two colons.
    return null;
  }
}
