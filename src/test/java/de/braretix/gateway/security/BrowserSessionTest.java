/*
 * Covers the browser side of the gateway: the authorization-code sign-in, and the just-id cookie
 * or just-token header that carries a signed JWT whose login_id points at a stored UserLogin.
 * Tests sign in through browserLogin and read the login id back from the verified JWT. They then
 * end the session at the issuer, send a session-invalidation record, log out or present an aged
 * token, and check how the gateway answers. The cleanup of logins that expired more than seven
 * days ago is checked directly against the repository.
 */
package de.braretix.gateway.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.braretix.gateway.GatewayTestSupport;
import de.braretix.gateway.domain.idp.JustClientRegistrationRepository;
import de.braretix.gateway.domain.login.UserLogin;
import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.domain.login.UserLoginRepository;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;
import de.braretix.gateway.security.oauth2.JustClientRegistrationService;
import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.EntityExchangeResult;

class BrowserSessionTest extends GatewayTestSupport {

    @Autowired
    private JwtVerifier _jwtVerifier;

    @Autowired
    private JwtGenerator _jwtGenerator;

    @Autowired
    private UserLoginRepository _userLogins;

    @Autowired
    private UserLoginService _userLoginService;

    @Autowired
    private JustClientRegistrationRepository _registrations;

    @Autowired
    private JustClientRegistrationService _registrationService;

    @Test
    void browserLoginRunsTheCodeFlowSavesTheLoginAndSetsTheCookie() throws Exception {
        // An HTML request without a session is redirected to the just-auth-login authorization
        // endpoint rather than answered with 401.
        CLIENT.get().uri("/toro/x").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isFound().expectHeader().location("/oauth2/authorization/just-auth-login");

        final String profileId = newProfileId();
        activate(profileId);
        final String cookie = browserLogin(profileId);
        // The cookie value is the JWT itself, and its login_id claim is the key of the saved
        // UserLogin.
        final UserLogin login = _userLogins.findById(loginId(cookie)).block();

        assertThat(login.getProfileId()).isEqualTo(ProfileId.parse(profileId));
        assertThat(login.getTenantId()).isEqualTo(TenantId.parse(TENANT_ID));
        // The ID token from the code flow is kept on the login; the end-session logout below sends
        // it as id_token_hint.
        assertThat(login.getIdToken()).isNotBlank();
        // the sign-in ends on "/", the front page of the toro backend
        CLIENT.get().uri("/").cookie("just-id", cookie).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.path").isEqualTo("/");
    }

    @Test
    void failedCodeFlowEndsOnTheLoginPageWithItsErrorCode() {
        // Starting the flow gives a redirect whose query carries state, together with a SESSION
        // cookie that the callback must send back so the state can be matched.
        final EntityExchangeResult<Void> start = CLIENT.get().uri("/oauth2/authorization/just-auth-login")
                .accept(MediaType.TEXT_HTML).exchange().expectBody().isEmpty();
        // The regex keeps only the state value; for example "response_type=code&state=abc&x=1"
        // becomes "abc".
        final String state = start.getResponseHeaders().getLocation().getQuery().replaceAll(".*state=([^&]*).*", "$1");

        // A forged code with a valid state gets past the state check, and the failed exchange must
        // end on /oauth2/login with errorCode=invalid_grant.
        CLIENT.get().uri(URI.create(BASE_URL + "/login/oauth2/code/just-auth-login?code=forged&state=" + state))
                .cookie("SESSION", start.getResponseCookies().getFirst("SESSION").getValue()).exchange()
                .expectStatus().isFound().expectHeader().location("/oauth2/login?errorCode=invalid_grant");
        // The login page itself answers 400 for that error code.
        CLIENT.get().uri("/oauth2/login?errorCode=invalid_grant").exchange().expectStatus().isBadRequest();
    }

    @Test
    void cookieOrHeaderPassesWhileTheSessionLastsAndTheProfileIsActive() {
        final String profileId = newProfileId();
        activate(profileId);
        final String jwt = browserLogin(profileId);

        // A GET with the cookie and a POST with the just-token header pass, but a POST with only
        // the cookie is refused, so a cookie alone does not authorize POST.
        CLIENT.get().uri("/toro/x").cookie("just-id", jwt).exchange().expectStatus().isOk();
        CLIENT.post().uri("/toro/x").header("just-token", jwt).exchange().expectStatus().isOk();
        CLIENT.post().uri("/toro/x").cookie("just-id", jwt).exchange().expectStatus().isUnauthorized();
    }

    @Test
    void endedSessionOrInactiveProfileClearsTheCookiesAndIsRefused() throws Exception {
        final String active = newProfileId();
        activate(active);
        final String ended = browserLogin(active);
        // Ending the session at the issuer marks this login as ended before the gateway sees it.
        endSession(loginId(ended));

        // The second JWT belongs to a profile that was never activated, which covers the
        // inactive-profile case.
        for (String jwt : new String[] { ended, browserLogin(newProfileId()) }) {
            // Either refusal also expires the just-id cookie with Max-Age 0.
            CLIENT.get().uri("/toro/x").cookie("just-id", jwt).exchange()
                    .expectStatus().isUnauthorized().expectCookie().maxAge("just-id", java.time.Duration.ZERO);
        }
    }

    @Test
    void sessionInvalidationOrAuthLogoutMakesTheNextCheckAskAgain() throws Exception {
        final String profileId = newProfileId();
        activate(profileId);
        final String invalidated = browserLogin(profileId);
        final String loggedOut = browserLogin(profileId);
        // Ending the session at the issuer alone does not refuse the cookie at once, and the next
        // request still passes. Only the invalidation record or the auth logout below makes the
        // gateway check again.
        for (String jwt : new String[] { invalidated, loggedOut }) {
            CLIENT.get().uri("/toro/x").cookie("just-id", jwt).exchange().expectStatus().isOk();
            endSession(loginId(jwt));
            CLIENT.get().uri("/toro/x").cookie("just-id", jwt).exchange().expectStatus().isOk();
        }

        // The invalidation record has an empty key, and its value is the login id as a UUID
        // string.
        send("just.auth.session.invalidation", "", loginId(invalidated).toUUIDString());
        CLIENT.get().uri("/auth/logout").cookie("just-id", loggedOut).exchange().expectStatus().isOk();

        // The invalidation reaches the gateway through a listener, so it is awaited, while the
        // /auth/logout call above has already returned, so the last check needs no wait.
        await().untilAsserted(() -> CLIENT.get().uri("/toro/x").cookie("just-id", invalidated).exchange()
                .expectStatus().isUnauthorized());
        CLIENT.get().uri("/toro/x").cookie("just-id", loggedOut).exchange().expectStatus().isUnauthorized();
    }

    @Test
    void agedCookieIsReissuedAndTheAppGetsACookie() throws Exception {
        final String profileId = newProfileId();
        activate(profileId);
        final JwtClaims claims = verify(browserLogin(profileId));
        // A token with the same login_id but a lifetime of only 60 counts as aged, and the gateway
        // is expected to reissue it.
        final JwtClaimsBuilder aged = new JwtClaimsBuilder().withSubject(profileId).withLifetime(60)
                .withCustomClaim("login_id", claims.getStringClaimValue("login_id"));

        final String reissued = CLIENT.get().uri("/toro/x").cookie("just-id", _jwtGenerator.generateJWT(aged))
                .exchange().expectStatus().isOk().expectBody().returnResult().getResponseCookies()
                .getFirst("just-id").getValue();
        // The reissued cookie must expire more than 23 hours from now, far beyond the aged token's
        // lifetime.
        assertThat(verify(reissued).getExpirationTime().getValueInMillis())
                .isGreaterThan(Instant.now().plus(23, ChronoUnit.HOURS).toEpochMilli());

        // A bearer request whose User-Agent contains JustSocial must also get a just-id cookie
        // set.
        CLIENT.get().uri("/toro/x").headers(h -> h.setBearerAuth(accessToken(profileId)))
                .header("User-Agent", "Mozilla/5.0 JustSocial/4.2").exchange()
                .expectStatus().isOk().expectCookie().exists("just-id");
    }

    @Test
    void logoutDeletesTheLoginAndRedirects() throws Exception {
        final String profileId = newProfileId();
        activate(profileId);
        final String plain = browserLogin(profileId);
        // Without an end-session endpoint, logout redirects to /login?logout and deletes the
        // stored login.
        logout(plain).expectHeader().location("/login?logout");
        assertThat(_userLogins.existsById(loginId(plain)).block()).isFalse();

        // The issuer's /auth/logout is set as the end-session endpoint of just-auth-login only
        // inside the try, and the finally block resets it so other tests keep the plain logout.
        final String endSessionEndpoint = SERVICES.issuer() + "/auth/logout";
        final String withEndSession = browserLogin(profileId);
        try {
            setEndSessionEndpoint(endSessionEndpoint);
            final URI location = logout(withEndSession).expectBody().isEmpty().getResponseHeaders().getLocation();
            // With the endpoint set, the redirect goes there with the stored ID token as
            // id_token_hint and BASE_URL/just/loggedOut as the post-logout target.
            assertThat(location.toString()).startsWith(endSessionEndpoint + "?id_token_hint=")
                    .endsWith("&post_logout_redirect_uri=" + BASE_URL + "/just/loggedOut");
        } finally {
            setEndSessionEndpoint(null);
        }
        assertThat(_userLogins.existsById(loginId(withEndSession)).block()).isFalse();
    }

    @Test
    void cleanupDeletesLoginsExpiredOverSevenDaysAgo() {
        // Expiries of 8 and 6 days ago fall on either side of the seven-day limit.
        final UserLogin old = saveLogin(Instant.now().minus(8, ChronoUnit.DAYS));
        final UserLogin recent = saveLogin(Instant.now().minus(6, ChronoUnit.DAYS));

        _userLoginService.cleanUpOldLogins();

        // The deletion is awaited because cleanUpOldLogins can return before the delete has been
        // applied, while the login from 6 days ago must survive.
        await().until(() -> !_userLogins.existsById(old.getId()).block());
        assertThat(_userLogins.existsById(recent.getId()).block()).isTrue();
    }

    /**
     * The X-Requested-With header marks the logout as an XMLHttpRequest, every logout here must
     * answer 302, and the response spec is returned for checks on the location or the body.
     */
    private org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec logout(final String jwt) {
        return CLIENT.post().uri("/logout").cookie("just-id", jwt).header("X-Requested-With", "XMLHttpRequest")
                .exchange().expectStatus().isFound();
    }

    /**
     * Edits the stored just-auth-login registration and then calls refresh, so the registration
     * service uses the change before the next logout.
     */
    private void setEndSessionEndpoint(final String endpoint) {
        _registrations.findById("just-auth-login").map(r -> r.toBuilder().end_session_endpoint(endpoint).build())
                .flatMap(_registrations::save).then(_registrationService.refresh()).block();
    }

    /**
     * Saves a login for profile 1 with only a registration and an expiry, which is all the cleanup
     * test needs.
     */
    private UserLogin saveLogin(final Instant expiresAt) {
        return _userLogins.save(UserLogin.builder().profileId(new ProfileId(1L)).registrationId("just-auth-login")
                .expiresAt(expiresAt).build()).block();
    }

    /**
     * Calls the issuer's logout for one login id directly, without going through the gateway.
     */
    private static void endSession(final UserLoginId loginId) {
        client(SERVICES.issuer()).get().uri("/auth/logout?login_id=" + loginId.toUUIDString()).exchange()
                .expectStatus().isOk();
    }

    /**
     * Reads login_id from a verified JWT, so a token that fails verification throws here instead
     * of returning an id.
     */
    private UserLoginId loginId(final String jwt) throws Exception {
        return UserLoginId.parse(verify(jwt).getStringClaimValue("login_id"));
    }

    /**
     * Requires a subject, so a token without sub fails verification here.
     */
    private JwtClaims verify(final String jwt) throws Exception {
        return _jwtVerifier.verify(new JwtVerificationConstraintBuilder().withRequireSubject(), jwt);
    }
}
