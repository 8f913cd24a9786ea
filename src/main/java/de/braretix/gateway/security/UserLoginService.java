/*
 * Stores a login record for an OAuth2 authentication and runs a scheduled purge of records whose
 * expiry lies more than seven days in the past. saveLogin builds a UserLogin from the profile, the
 * optional tenant and id, and the client registration id. addTokenInformation then fills in the ID
 * token and expiry, and the built record goes to the repository, whose reactive result is
 * returned. The purge runs at a fixed seven-day rate and subscribes to the delete itself, so
 * nothing else has to trigger it.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.domain.login.UserLogin;
import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.domain.login.UserLoginRepository;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class UserLoginService {
  private final static Logger LOG = LoggerFactory.getLogger(UserLoginService.class);

  /**
   * Grace period after expiry before a login record may be purged.
   */
  private final static Duration DURATION_TO_KEEP_EXPIRED_LOGINS = Duration.ofDays(7);

  private final UserLoginRepository _userLoginRepository;
  /**
   * Default lifetime of a login record, applied when the principal supplies no ID token expiry.
   */
  private final Duration _userLoginTtl;

  public UserLoginService(final UserLoginRepository userLoginRepository,
                          @Value("${just.gateway.userlogin.ttl}") final Duration userLoginTtl) {
    _userLoginRepository = userLoginRepository;
    _userLoginTtl = userLoginTtl;
  }

  public Mono<UserLogin> saveLogin(final ProfileId profileId,
                                   @Nullable final TenantId tenantId,
                                   final OAuth2AuthenticationToken token,
                                   @Nullable final UserLoginId loginId) {
    final var userLoginBuilder = UserLogin.builder()
                                          .id(loginId)
                                          .profileId(profileId)
                                          .tenantId(tenantId)
                                          .registrationId(token.getAuthorizedClientRegistrationId());

    addTokenInformation(userLoginBuilder, token);
    return _userLoginRepository.save(userLoginBuilder.build());
  }

  private void addTokenInformation(final UserLogin.UserLoginBuilder builder,
                                   final OAuth2AuthenticationToken token) {
    final OAuth2User principal = token.getPrincipal();
    // The TTL-based expiry is set first so every record gets one, even for a non-OIDC principal or
    // an ID token without an exp claim. Example: with a TTL of 8 hours, expiresAt starts at now
    // plus 8h. An ID token expiring in 1h then replaces it, in either direction.
    builder.expiresAt(Instant.now()
                             .plus(_userLoginTtl));

    if (principal instanceof OidcUser oidcUser) {
      builder.idToken(oidcUser.getIdToken()
                              .getTokenValue());
      final Instant expiresAt = oidcUser.getIdToken()
                                        .getExpiresAt();
      if (expiresAt != null) {
        builder.expiresAt(expiresAt);
      }
    }
  }

  @Scheduled(fixedRate = 7, timeUnit = TimeUnit.DAYS)
  public void cleanUpOldLogins() {
    // Cutoff example: a run on day 14 deletes logins that expired before day 7. The subscribe is
    // what actually starts the delete, and its count is only logged.
    _userLoginRepository.deleteByExpiresAtBefore(Instant.now()
                                                        .minus(DURATION_TO_KEEP_EXPIRED_LOGINS))
                        .subscribe(deleted -> LOG.info("deleted {} expired logins", deleted));
  }
}
