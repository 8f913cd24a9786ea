package de.braretix.gateway.security;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;
import de.braretix.jwtfilter.JwtClaimsHolder;
import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import java.time.Duration;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.jose4j.lang.JoseException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Service;

/**
 * Builds signed JWTs from JustAuthToken data and caches them per distinct token data.
 */
@Service
public final class AuthenticationToJwtStringConverter implements Converter<JustAuthToken, String> {

  public static final String LOGIN_ID = "login_id";

  public static final String LOGIN_CLIENT_ID = "login_client_id";

  private static final Logger LOG = LoggerFactory.getLogger(AuthenticationToJwtStringConverter.class);

  private static final String TENANT_ID_KEY = "tenantId";

  private static final String SCOPE = "scope";
  private static final String PROFILE_ID = "profileId";
  private final long _tokenLifetime;

  private final JwtGenerator _jwtGenerator;

  private final LoadingCache<JwtCacheKey, String> _jwtCache;

  public AuthenticationToJwtStringConverter(JwtGenerator jwtGenerator, JustJwtProperties jwtProperties) {
    _jwtGenerator = jwtGenerator;
    // Holds at most 10,000 entries. After a refresh, Caffeine keeps serving the old JWT until the
    // reload finishes.
    _jwtCache =
        Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(10L))
            .refreshAfterWrite(Duration.ofMinutes(5L))
            .maximumSize(10_000L)
            .build(key -> generateJwt(key));
    // The cookie lifetime becomes the token lifetime in whole minutes, truncated: 90 seconds gives
    // 1.
    _tokenLifetime = jwtProperties.getCookie().getCookieLifetime().toMinutes();
  }

  /**
   * Converts the JustAuthToken to a JWT string. The JWT string is cached per token data; cached
   * entries are refreshed after five minutes and expire after ten minutes.
   *
   * @param authentication the JustAuthToken to be converted
   * @return the JWT string
   */
  @SuppressWarnings("ReverseNullabilityAnnotations")
  @Override
  public String convert(JustAuthToken authentication) {
    // If generation fails the loader returns null. Caffeine does not store null, so this call
    // returns null and the next call tries again.
    return _jwtCache.get(new JwtCacheKey(authentication));
  }

  @Nullable
  private String generateJwt(JwtCacheKey key) {
    try {
      // Each optional claim is added only when its value is present. profileId is set only for
      // ProfileId principals.
      JwtClaimsBuilder claimsBuilder =
          new JwtClaimsBuilder()
              .withSubject(key._principalId.asSubjectId())
              .withLifetime(_tokenLifetime);
      if (key._tenantId != null) {
        claimsBuilder.withCustomClaim(TENANT_ID_KEY, key._tenantId.asString());
      }
      if (key._userLoginId != null) {
        claimsBuilder.withCustomClaim(LOGIN_ID, key._userLoginId.toUUIDString());
      }
      if (key._scope != null) {
        claimsBuilder.withCustomClaim(SCOPE, key._scope);
      }
      if (key._principalId instanceof ProfileId profileId) {
        claimsBuilder.withCustomClaim(PROFILE_ID, profileId.asString());
      }
      if (key._loginClientId != null) {
        claimsBuilder.withCustomClaim(LOGIN_CLIENT_ID, key._loginClientId);
      }

      return _jwtGenerator.generateJWT(claimsBuilder);
    } catch (JoseException | JwtKeyLoadingException e) {
      LOG.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Converts an existing principal to a new JWT token with a new lifetime.
   *
   * @param authenticatingToken the principal to be converted
   * @return a new JWT token with a new lifetime
   * @throws IllegalStateException if token generation fails
   */
  public String generateRefreshedJwt(JwtClaimsHolder authenticatingToken)
      throws IllegalStateException {
    JwtClaimsBuilder claimsBuilder = new JwtClaimsBuilder();
    try {
      // Any failure, including a subject that is no profile id, is rethrown as
      // IllegalStateException.
      String authenticatedId = extractNumericProfileId(authenticatingToken);
      claimsBuilder.withSubject(authenticatedId).withLifetime(_tokenLifetime);
      // Every custom claim is copied over as its toString() form.
      for (Map.Entry<String, Object> claim : authenticatingToken.getCustomJwtClaims().entrySet()) {
        claimsBuilder.withCustomClaim(claim.getKey(), claim.getValue().toString());
      }

      return _jwtGenerator.generateJWT(claimsBuilder);

    } catch (JwtKeyLoadingException | JoseException | IllegalArgumentException e) {
      throw new IllegalStateException("Could not generate new token.", e);
    }
  }

  /**
   * Reads the subject as a profile id, bare or with its type, e.g. "42" and "PROFILE,42" both
   * give "42".
   */
  private String extractNumericProfileId(JwtClaimsHolder authenticatingToken) {
    return ProfileId.parse(authenticatingToken.getSubject()).asSubjectId();
  }

  /**
   * Equality covers all five fields, so tokens that differ in any one of them get separate cache
   * entries and JWTs.
   */
  @EqualsAndHashCode
  private static final class JwtCacheKey {
    private final PrincipalId _principalId;
    private final @Nullable TenantId _tenantId;
    private final @Nullable UserLoginId _userLoginId;
    private final @Nullable String _scope;
    private final @Nullable String _loginClientId;

    private JwtCacheKey(JustAuthToken token) {
      _principalId = token.getPrincipalId();
      _tenantId = token.getTenantId();
      _userLoginId = token.getUserLoginId();
      _scope = token.getScope();
      _loginClientId = token.getClientId();
    }
  }
}
