/*
 * Sets up WebFlux security for the gateway as two ordered filter chains. The order-0 chain takes
 * only the unauthorized path list and permits every request on it. The order-1 chain handles all
 * other requests: anonymous paths are let through, public-api paths need the public client, and
 * everything else needs an authenticated non-public client, obtained through an OAuth2
 * resource-server resolver or OAuth2 login. Custom filters run before the authentication stage
 * (exchange context, subdomain check, CSP header, session-checked JWT) and one runs after it
 * (profile check). A separate gateway-wide filter is built from an authentication-to-JWT-string
 * converter.
 */
package de.braretix.gateway.config;

import de.braretix.gateway.domain.login.UserLoginRepository;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.security.AddJustTokenHeaderFilter;
import de.braretix.gateway.security.AuthenticationToJwtStringConverter;
import de.braretix.gateway.security.EmailToProfileMapper;
import de.braretix.gateway.security.ErrorCode;
import de.braretix.gateway.security.JustAuthOpaqueTokenIntrospector;
import de.braretix.gateway.security.JustAuthenticationException;
import de.braretix.gateway.security.JustAuthenticationManager;
import de.braretix.gateway.security.JustAuthenticationManagerResolver;
import de.braretix.gateway.security.LoginCookieHandler;
import de.braretix.gateway.security.PublicApiClientReactiveAuthenticationManager;
import de.braretix.gateway.security.SessionCheckService;
import de.braretix.gateway.security.filter.CspHeaderFilter;
import de.braretix.gateway.security.filter.InvalidSubdomainFilter;
import de.braretix.gateway.security.filter.ReactiveSessionCheckJwtFilter;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;
import de.braretix.gateway.security.oauth2.JustLoginClients;
import de.braretix.gateway.security.oauth2.JustOauthLoginAuthenticationEntryPoint;
import de.braretix.gateway.security.oauth2.JustReactiveOAuth2AccessTokenResponseClient;
import de.braretix.gateway.security.oauth2.JustServerLogoutSuccessHandler;
import de.braretix.jwtfilter.JwtAuthenticationToken;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.client.registration.InMemoryReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.DelegatingServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationEntryPointFailureHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.util.matcher.OrServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;

@Configuration
@EnableWebFluxSecurity
public class WebSecurityConfig {

  /**
   * Paths served entirely by the order-0 chain, so none of the main chain's filters run for them.
   * The JWT filter is also given these patterns to ignore. In these patterns "*" matches one path
   * segment and "**" matches any number of segments.
   */
  private static final String[] UNAUTHORIZED_PATHS = {
    "/gateway/config/idps/mobile",
    "/gateway/images/**",
    "/gateway/internal/**",
    "/toro/assets/**", "/toro/rest/heartbeat",
    "/toro/outdatedBrowser", "/toro/terms", "/toro/privacy",
    "/toro/imprint", "/toro/help", "/toro/press", "/toro/about",
    "/toro/articlesOfAssociation", "/toro/registerTenant/**",
    "/toro/requestActivation", "/toro/requestNewPassword", "/toro/activateAccount/**",
    "/toro/newMail/**", "/toro/swagger-ui/**",
    "/toro/v3/api-docs/**",
    "/storageserver/images/ngloginpagelogo/**",
    "/toro/api/v1/i18n/**",
    // endpoints for OAuth connections
    "/toro/api/v1/account/unauthorized/**",
    // endpoint for file download/upload
    "/drive/api/unauthenticated/**",
    "/drive/sync/**",
    "/drive/s/**",
    // endpoint for Idp actions
    "/toro/external/login/**",
    // endpoint for OIDC Login
    "/oauth2/login",
    // frontend route when logging in with SSO, behaves like /login
    "/teams",
    // where browsers on the main domain are sent when subdomains are enabled
    "/moved.html"
  };

  /**
   * Paths permitted without authentication in the main chain, where anonymous authentication is
   * on. Unlike the unauthorized paths, they still pass through every main-chain filter. They are
   * also joined to the cookie-only matcher, so the JWT filter may accept the login cookie alone on
   * them.
   */
  private static final String[] ANONYMOUS_PATHS = {
    "/login",
    "/login**",
    "/toro/login",
    "/toro/login/**",
    "/auth/**",
    "/toro/oauth/**",
    "/registration/**",
    "/account/**",
    "/about/**"
  };

  /**
   * These paths may be verified by the login cookie alone, without a jwt-token
   */
  private static final String[] COOKIE_ONLY_PATHS = {
    "/just/**",
    "/toro/import/csv-upload",
    "/toro/upload/**",
    "/drive/api/previews/**",
    "/drive/api/documents/folder/*/zip",
    "/drive/api/documents/fileversion/*/download",
    "/drive/api/documents/*/download",
    "/people/api/profiles/export",
    "/chat/swagger-ui/**",
    "/chat/swagger-resources/**",
    "/chat/v3/api-docs/**",
    "/chat/webjars/**",
    "/public-api/swagger-ui/**",
    "/public-api/swagger-resources/**",
    "/public-api/v3/api-docs/**",
    "/public-api/webjars/**",
    // for ics-export / csv-export downloads
    "/news/rest/event/*/ics-export",
    "/news/rest/event/*/csv-export",
    "/news/rest/poll/*/csv-export",
    "/admin/rest/teams/just-teams.zip",
    "/storageserver/images/**",
    "/monitoring/**",
    "/toro/resource/html",
    "/toro/config",
    "/toro/config/**",
    "/toro/dwr/**"
  };

  /**
   * Only version-1 endpoints are restricted to the public client. The public-api swagger and
   * api-docs paths listed as cookie-only fall under the general authenticated rule instead.
   */
  private static final String[] PUBLIC_API_PATHS = {"/public-api/v1/**"};

  /**
   * Runs first among the OAuth2 login success delegates, before the redirect and session
   * invalidation.
   */
  private final LoginCookieHandler _loginSuccessHandler;

  @Autowired
  public WebSecurityConfig(final LoginCookieHandler loginSuccessHandler) {
    _loginSuccessHandler = loginSuccessHandler;
  }

  /**
   * Order 0 makes Spring try this chain before the order-1 chain. Any exchange whose path matches
   * the unauthorized patterns ends here, whatever the HTTP method, and gets no CSRF check and no
   * request caching.
   */
  @Bean
  @Order(0)
  public SecurityWebFilterChain publicPathsSecurityChain(final ServerHttpSecurity http) {
    http.securityMatcher(ServerWebExchangeMatchers.pathMatchers(UNAUTHORIZED_PATHS))
            .csrf(csrf -> csrf.disable())
            .authorizeExchange(exchanges -> exchanges.anyExchange().permitAll())
            .requestCache(cache -> cache.disable());
    return http.build();
  }

  /**
   * Has no security matcher, so it takes every exchange the order-0 chain did not match.
   */
  @Bean
  @Order(1)
  public SecurityWebFilterChain securityWebFilterChain(final ServerHttpSecurity http,
      final JustAuthenticationManager justAuthenticationManager,
      final JustAuthOpaqueTokenIntrospector justAuthOpaqueTokenIntrospector,
      final JustOauthLoginAuthenticationEntryPoint oauthLoginEntryPoint,
      final EmailToProfileMapper emailToProfileMapper,
      final CspHeaderFilter cspHeaderFilter,
      final InvalidSubdomainFilter invalidSubdomainFilter,
      final JwtVerifier jwtVerifier,
      final SessionCheckService sessionCheckService,
      final JustLoginClients loginClients,
      final JustClientRegistrationService clientRegistrationService,
      final UserLoginRepository userLoginRepository,
      final JustCommonConfigurationProperties commonConfig) {

    final ServerWebExchangeMatcher cookieOnlyRequestsMatcher = new OrServerWebExchangeMatcher(
        Arrays.stream(ArrayUtils.addAll(COOKIE_ONLY_PATHS, ANONYMOUS_PATHS))
            .map(PathPatternParserServerWebExchangeMatcher::new)
            .collect(Collectors.toList()));

    final ReactiveSessionCheckJwtFilter jwtFilter = new ReactiveSessionCheckJwtFilter(
        jwtVerifier,
        sessionCheckService,
        oauthLoginEntryPoint);
    // On matching paths the JWT filter may verify the request by the login cookie alone, without a
    // JWT.
    jwtFilter.applyAllowCookieOnlyVerificationMatcher(cookieOnlyRequestsMatcher);
    // Repeats the order-0 chain's patterns so the JWT filter skips the same paths that chain
    // permits.
    jwtFilter.applyIgnoreFilterMatcher(new OrServerWebExchangeMatcher(
        Arrays.stream(UNAUTHORIZED_PATHS)
            .map(PathPatternParserServerWebExchangeMatcher::new)
            .collect(Collectors.toList())));

    // The mapper's mayLogin method decides, per profile id, whether a JWT-authenticated request
    // may continue.
    final ProfileCheckingWebfilter profileCheckingFilter =
        new ProfileCheckingWebfilter(
            emailToProfileMapper::mayLogin);
    // The delegating handler runs its delegates one after another: the login cookie handler, then
    // a redirect handler with its default location, then session invalidation last. Invalidation
    // therefore comes only after the cookie and redirect have been applied.
    final DelegatingServerAuthenticationSuccessHandler successHandler =
        new DelegatingServerAuthenticationSuccessHandler(
            _loginSuccessHandler,
            new RedirectServerAuthenticationSuccessHandler(),
            new SessionInvalidatingSuccessHandler());
    // Bearer tokens are handed to this resolver, which picks per request between the JWT
    // authentication manager and the opaque-token introspector.
    final JustAuthenticationManagerResolver authResolver = new JustAuthenticationManagerResolver(
        justAuthenticationManager, justAuthOpaqueTokenIntrospector);

    // Authorization rules are checked in order and the first match wins, so anonymous paths come
    // before public-api and the catch-all. The four addFilterBefore filters share the position
    // just before authentication, in the order added. The profile check comes after authentication
    // so it can read the authentication set during that stage. The request cache is disabled here
    // as well as in the order-0 chain.
    http.csrf(csrf -> csrf.disable())
        .anonymous(Customizer.withDefaults())
        .authorizeExchange(exchanges -> exchanges
            .pathMatchers(ANONYMOUS_PATHS).permitAll()
            .pathMatchers(PUBLIC_API_PATHS)
            .access(PublicApiClientReactiveAuthenticationManager.onlyPublicClientAllowed())
            .anyExchange()
            .access(PublicApiClientReactiveAuthenticationManager
                .authenticatedButNotPublicClient()))
        .exceptionHandling(exceptionHandling -> exceptionHandling
            .authenticationEntryPoint(oauthLoginEntryPoint))
        .requestCache(cache -> cache.disable())
        .logout(logout -> logout.logoutSuccessHandler(new JustServerLogoutSuccessHandler(
            clientRegistrationService, userLoginRepository, commonConfig)))
        .oauth2ResourceServer(resourceServer -> resourceServer
            .authenticationManagerResolver(authResolver))
        .oauth2Login(oauth2Login -> oauth2Login
            .clientRegistrationRepository(
                new InMemoryReactiveClientRegistrationRepository(
                    loginClients.getJustAuthDesktopClient(),
                    loginClients.getMobileClient()))
            .authenticationSuccessHandler(successHandler)
            .authenticationFailureHandler(new LoggingAuthenticationFailureHandler(
                new ServerAuthenticationEntryPointFailureHandler(oauthLoginEntryPoint))))
        .addFilterBefore(new ServerWebExchangeContextFilter(),
            SecurityWebFiltersOrder.AUTHENTICATION)
        .addFilterBefore(invalidSubdomainFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .addFilterBefore(cspHeaderFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .addFilterBefore(jwtFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .addFilterAfter(profileCheckingFilter, SecurityWebFiltersOrder.AUTHENTICATION);

    return http.build();
  }

  /**
   * Spring Cloud Gateway applies a GlobalFilter to routed requests itself, outside either security
   * chain.
   */
  @Bean
  public GlobalFilter justTokenHeaderFilter(final AuthenticationToJwtStringConverter converter) {
    return new AddJustTokenHeaderFilter(converter);
  }

  /**
   * Wraps the entry-point failure handler. It logs the failure reason and, when a token response
   * is available, masked token details.
   */
  @Slf4j
  private record LoggingAuthenticationFailureHandler(ServerAuthenticationFailureHandler delegate)
      implements ServerAuthenticationFailureHandler {
    @NullMarked
    @Override
    public Mono<Void> onAuthenticationFailure(final WebFilterExchange webFilterExchange,
        final AuthenticationException exception) {
      // Logging is registered with beforeCommit, so it runs only when the response is about to be
      // committed. That is after the delegate below has produced its response.
      final ServerWebExchange exchange = webFilterExchange.getExchange();
      exchange.getResponse()
          .beforeCommit(
              () -> Mono.fromRunnable(
                  () -> {
                    // OAuth2 exceptions log their OAuth2 error code. Any other exception logs its
                    // class simple name, for example "BadCredentialsException".
                    final String errorCode =
                        (exception instanceof final OAuth2AuthenticationException oauth2Exception)
                            ? oauth2Exception.getError().getErrorCode()
                            : exception.getClass().getSimpleName();
                    final var requestPath = exchange.getRequest().getPath();
                    log.warn("OAuth2 authentication failed. errorCode: {}, requestPath: {}",
                        errorCode, requestPath);
                    // The token response client stores the response under this attribute. When no
                    // attribute is set, only the error code and path are logged.
                    final OAuth2AccessTokenResponse tokenResponse =
                        exchange.getAttribute(
                            JustReactiveOAuth2AccessTokenResponseClient.TOKEN_RESPONSE_ATTRIBUTE);
                    if (tokenResponse != null) {
                      logAccessToken(tokenResponse.getAccessToken());
                      logRefreshToken(tokenResponse.getRefreshToken());
                    }
                  }));

      return delegate.onAuthenticationFailure(webFilterExchange, exception);
    }

    private static void logAccessToken(final OAuth2AccessToken accessToken) {
      log.warn("accessToken: tokenValue={}, issuedAt={}, expiresAt={}",
          maskToken(accessToken.getTokenValue()), accessToken.getIssuedAt(),
          accessToken.getExpiresAt());
    }

    /**
     * A token response may carry no refresh token, so null is logged as such rather than
     * dereferenced.
     */
    private static void logRefreshToken(final @Nullable OAuth2RefreshToken refreshToken) {
      if (refreshToken == null) {
        log.warn("refreshToken: null");
      } else {
        log.warn("refreshToken: tokenValue={}, issuedAt={}, expiresAt={}",
            maskToken(refreshToken.getTokenValue()), refreshToken.getIssuedAt(),
            refreshToken.getExpiresAt());
      }
    }

    /**
     * Keeps only the first and last four characters. For example, "abcdefghij" (length 10) becomes
     * "abcd...ghij". Tokens of length 8 or less become "[redacted]", so no part of a short token
     * is shown.
     */
    private static String maskToken(final String token) {
      return token.length() > 8
          ? token.substring(0, 4) + "..." + token.substring(token.length() - 4)
          : "[redacted]";
    }
  }


  /**
   * Last delegate of the OAuth2 login success handler. It invalidates the web session in use
   * during login.
   */
  private static final class SessionInvalidatingSuccessHandler implements
      ServerAuthenticationSuccessHandler {
    @Override
    public Mono<Void> onAuthenticationSuccess(final WebFilterExchange webFilterExchange,
        final Authentication authentication) {
      return webFilterExchange.getExchange()
          .getSession()
          .flatMap(WebSession::invalidate);
    }
  }


  /**
   * Rejects JWT-authenticated requests whose profile the given function reports as not allowed to
   * log in.
   */
  private record ProfileCheckingWebfilter(Function<ProfileId, Boolean> mayLogin)
      implements WebFilter {
    @Override
    public Mono<Void> filter(final ServerWebExchange exchange,
        final WebFilterChain chain) {
      // With no security context the Mono is empty, and mapNotNull also drops a null
      // authentication. doOnSuccess then receives null, the instanceof test fails and the request
      // continues unchecked.
      final Mono<SecurityContext> context = ReactiveSecurityContextHolder.getContext();
      return context
          .mapNotNull(SecurityContext::getAuthentication)
          .doOnSuccess(authentication -> {
            // Only JwtAuthenticationToken is checked, so other authentication types pass without a
            // profile lookup.
            if (authentication instanceof JwtAuthenticationToken) {
              // The principal is cast to String before parsing, so this relies on JWT
              // authentications carrying a String principal.
              final ProfileId profileId = ProfileId.parse((String) authentication.getPrincipal());
              final boolean isActive = mayLogin.apply(profileId);
              // The login cookies are removed before throwing. The exception thrown inside
              // doOnSuccess becomes an error signal, so chain.filter is never subscribed and the
              // request goes no further down the chain.
              if (!isActive) {
                LoginCookieHandler.removeJustLoginCookies(exchange);
                throw new JustAuthenticationException("profile is inactive",
                    ErrorCode.USER_NOT_FOUND);
              }
            }
          })
          .then(chain.filter(exchange))
          .then();
    }
  }


}
