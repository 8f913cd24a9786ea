/*
 * Publishes user access events to the Kafka topic "just.stats.userStats". The public trackAccess
 * builds a UserActivity from either of two token types. The private overload sends it only when
 * its cache key is absent from a one-hour Caffeine cache, and stores the key only after the send
 * succeeds. Repeated accesses with the same profile, client and type within that hour are
 * therefore skipped. Requests that arrive before a send completes can each still send.
 */
package de.braretix.gateway.stats;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.security.JustAuthToken;
import de.braretix.jwtfilter.JwtAuthenticationToken;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

import tools.jackson.databind.annotation.JsonSerialize;

@Service
@Slf4j
public class UserStatsService {
  /**
   * An entry means an event with that key was sent successfully within the last hour after its
   * write.
   */
  private final Cache<String, UserActivity> _userStatsCache = Caffeine.newBuilder().expireAfterWrite(Duration.ofHours(1)).build();

  private final KafkaTemplate<String, UserActivity> _kafkaTemplate;

  public UserStatsService(final KafkaTemplate<String, UserActivity> kafkaTemplate) {
    _kafkaTemplate = kafkaTemplate;
  }

  private void trackAccess(final @Nullable UserActivity userActivity) {
    // A null activity comes from a JustAuthToken whose principal is not a ProfileId.
    if (userActivity != null && _userStatsCache.getIfPresent(userActivity.cacheKey()) == null) {
      _kafkaTemplate.send("just.stats.userStats", userActivity)
          .whenComplete((result, ex) -> {
            if (ex != null) {
              log.error("Could not send userActivity: {}", userActivity, ex);
            } else {
              // Filled only on success, so after a failed send the next access tries again.
              _userStatsCache.put(userActivity.cacheKey(), userActivity);
            }
          });
    }
  }

  public void trackAccess(final Authentication authentication, final UserActivityType type) {
    // The two checks are independent; authentications of any other type are not tracked.
    if (authentication instanceof JustAuthToken token) {
      trackAccess(UserActivity.forAccess(token, type));
    }
    if (authentication instanceof JwtAuthenticationToken jwt) {
      trackAccess(UserActivity.forAccess(jwt, type));
    }
  }

  @JsonSerialize
  public record UserActivity(
      ProfileId profileId,
      @Nullable String clientId,
      Instant timestamp,
      UserActivityType userActivityType) {

    static @Nullable UserActivity forAccess(
        final JustAuthToken token, final UserActivityType type) {
      if (token.getPrincipalId() instanceof ProfileId profileId) {
        return new UserActivity(
            profileId,
            token.getClientId(),
            Instant.now(),
            type);
      }
      return null;
    }

    static UserActivity forAccess(final JwtAuthenticationToken token, final UserActivityType type) {

      ProfileId profileId = ProfileId.parse(token.getPrincipal());
      // A missing "login_client_id" claim becomes an empty client id, which also appears as empty
      // in the cache key.
      String clientId = Objects.requireNonNull(token.getCustomJwtClaims().getOrDefault("login_client_id", "")).toString();
      return new UserActivity(profileId, clientId, Instant.now(), type);
    }

    public String cacheKey() {
      // Joins profile id, client id and type with underscores, e.g. client "web" and ACCESS_MOBILE
      // end in "_web_ACCESS_MOBILE"; a null client id is written as "null".
      return String.format("%s_%s_%s", profileId(), clientId(), userActivityType());
    }
  }


  /**
   * Part of the cache key, so each type is throttled separately for the same profile and client.
   */
  public enum UserActivityType {
    ACCESS_MOBILE,
    ACCESS_DESKTOP,

  }
}
