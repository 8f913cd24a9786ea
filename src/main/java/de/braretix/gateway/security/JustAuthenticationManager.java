/*
 * Turns the result of opaque-token introspection or of an OAuth2 login into a JustAuthToken.
 * Bearer tokens are read claim by claim. With a profile id, the profile is checked and becomes the
 * principal. With only a tenant, the OAuth client becomes the principal. With neither, the token
 * is returned unchanged. Login tokens are accepted only from a recognised registration; they are
 * recorded through UserLoginService and then wrapped with the ids of the saved login. Any other
 * Authentication type produces an empty result.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.ids.OAuthClientId;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.security.oauth2.JustLoginHelper;
import de.braretix.gateway.stats.UserStatsService;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

@Service
public class JustAuthenticationManager implements ReactiveAuthenticationManager {

  private static final Logger LOG = LoggerFactory.getLogger(JustAuthenticationManager.class);
  /**
   * Claim names read from the token attributes. login_id is preferred, and authorizationId is the
   * fallback for the login id.
   */
  private static final String TENANT_ID_KEY = "tenantId";
  private static final String LOGIN_ID = "login_id";
  private static final String PROFILE_ID_KEY = "profileId";
  private static final String AUTHORIZATION_ID = "authorizationId";

  private final EmailToProfileMapper _emailToProfileMapper;
  private final UserLoginService _userLoginService;

  public JustAuthenticationManager(
      final EmailToProfileMapper emailToProfileMapper,
      final UserStatsService userStatsService,
      final UserLoginService userLoginService) {
    this._emailToProfileMapper = emailToProfileMapper;
    this._userLoginService = userLoginService;
  }

  @Override
  public Mono<Authentication> authenticate(final @NonNull Authentication authentication) {
    if (authentication instanceof BearerTokenAuthentication bearerToken) {
      return authenticateFromBearerToken(bearerToken);
    } else if (authentication instanceof OAuth2AuthenticationToken loginToken) {
      return authenticateFromOAuthLoginToken(loginToken);
    }
    return Mono.empty();
  }

  private Mono<Authentication> authenticateFromBearerToken(
      final BearerTokenAuthentication justOpaqueToken) {
    final Map<String, Object> tokenAttributes = justOpaqueToken.getTokenAttributes();
    final var tenantId = extractTenantId(tokenAttributes);

    // The casts expect string claims; a non-string value here fails with a ClassCastException.
    String profileIdString = (String) tokenAttributes.get(PROFILE_ID_KEY);
    String scope = null;
    // Only a collection-valued scope claim is kept, joined so that ["api","SCIM"] becomes
    // "api,SCIM". A plain string scope leaves scope null.
    if (tokenAttributes.get("scope") instanceof Collection<?> scopes) {
      scope = StringUtils.collectionToCommaDelimitedString(scopes);
    }

    if (profileIdString == null) {
      if (tenantId == null) {
        // neither profile nor tenant: pass the token on as it is
        return Mono.just(justOpaqueToken);
      }
      // A tenant token without a profile must carry client_id; otherwise requireNonNull throws and
      // authentication fails.
      var clientStringId = (String) tokenAttributes.get("client_id");
      var oauthClientId = new OAuthClientId(Objects.requireNonNull(clientStringId));
      // the oauth client itself becomes the principal of the tenant bound token
      var newToken = new JustAuthToken(oauthClientId, tenantId, justOpaqueToken, scope, null);
      return Mono.just(newToken);
    }

    var profileId = ProfileId.parse(profileIdString);
    // Throws before any token is built, so a profile that may not log in never reaches a
    // JustAuthToken. It is called outside any reactive operator, so the exception leaves
    // authenticate directly instead of arriving as an error signal.
    checkProfile(profileId);
    // login_id wins when present, so attributes holding only authorizationId X yield X.
    var loginIdString =
        tokenAttributes.get(LOGIN_ID) != null
            ? (String) tokenAttributes.get(LOGIN_ID)
            : (String) tokenAttributes.get(AUTHORIZATION_ID);

    var userLoginId = loginIdString != null ? UserLoginId.parse(loginIdString) : null;
    var newToken = new JustAuthToken(profileId, tenantId, justOpaqueToken, scope, userLoginId);
    return Mono.just(newToken);
  }

  private static @Nullable TenantId extractTenantId(final Map<String, Object> tokenAttributes) {
    var tenantIdString = (String) tokenAttributes.get(TENANT_ID_KEY);
    return tenantIdString != null ? TenantId.parse(tenantIdString) : null;
  }

  public void checkProfile(@Nullable ProfileId profileId) {
    // only the id is known here, so we can only check whether the profile may login;
    // a missing profileId is blocked as well
    boolean canLogin = profileId != null && _emailToProfileMapper.mayLogin(profileId);
    if (!canLogin) {
      LOG.warn("inactive, blocked or deleted user tried to access just {}", profileId);
      throw new JustAuthenticationException(
          "user can not login", ErrorCode.USER_NOT_FOUND);
    }
  }

  public Mono<Authentication> authenticateFromOAuthLoginToken(
      final OAuth2AuthenticationToken loginToken) {
    // Starting from Mono.just runs the checks below inside flatMap, so a rejected registration or
    // a failed parse becomes an error signal instead of escaping the method.
    return Mono.just(loginToken)
        .flatMap(
            token -> {
              if (!JustLoginHelper.isJustIdpRegistrationId(
                  token.getAuthorizedClientRegistrationId())) {
                return Mono.error(
                    new UnknownClientRegistrationException(
                        "not a just idp: " + token.getAuthorizedClientRegistrationId()));
              }
              // A recognised login without a profileId claim fails with a NullPointerException.
              var profileId =
                  ProfileId.parse(
                      Objects.requireNonNull(
                          (String) token.getPrincipal().getAttribute(PROFILE_ID_KEY)));
              var tenantId = getTenantIdFromJustLoginToken(token);
              var loginId = getLoginIdFromToken(token);

              return Mono.just(new Login(profileId, tenantId, loginId));
            })
        .flatMap(
            login -> _userLoginService.saveLogin(login.profileId, login.tenantId, loginToken, login.loginId))
        .<Authentication>map(
            login ->
                new JustAuthToken(
                    login.getProfileId(),
                    login.getTenantId(),
                    loginToken,
                    null,
                    login.getId()));
  }

  private @Nullable TenantId getTenantIdFromJustLoginToken(final OAuth2AuthenticationToken token) {
    var tenantIdString = (String) token.getPrincipal().getAttribute(TENANT_ID_KEY);
    return tenantIdString != null ? TenantId.parse(tenantIdString) : null;
  }

  private @Nullable UserLoginId getLoginIdFromToken(final OAuth2AuthenticationToken token) {
    var loginId = (String) token.getPrincipal().getAttribute(LOGIN_ID);
    return loginId != null ? UserLoginId.parse(loginId) : null;
  }

  /**
   * Carries the values parsed from the login claims from the first flatMap into saveLogin.
   */
  private record Login(
      ProfileId profileId, @Nullable TenantId tenantId, @Nullable UserLoginId loginId) {

  }
}
