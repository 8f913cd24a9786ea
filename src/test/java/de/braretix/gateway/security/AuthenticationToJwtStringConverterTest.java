/*
 * Verifies that the converter turns an authentication into a JWT that the application's verifier
 * accepts. A login token yields a numeric subject plus tenant, login, typed profile and client
 * claims, and changing the token's last characters breaks verification. A refreshed token built
 * from a typed PROFILE,42 subject ends up with the plain number as its subject.
 */
package de.braretix.gateway.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.braretix.gateway.GatewayTestSupport;
import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;
import de.braretix.jwtfilter.JwtAuthenticationToken;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.util.List;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;

class AuthenticationToJwtStringConverterTest extends GatewayTestSupport {

    @Autowired
    private AuthenticationToJwtStringConverter _converter;

    @Autowired
    private JwtVerifier _verifier;

    @Test
    void jwtOfAJustAuthTokenVerifiesWithItsClaimsAndATamperedOneDoesNot() throws Exception {
        final TenantId tenantId = TenantId.random();
        final UserLoginId loginId = UserLoginId.random();
        // The registration id just-auth-login given to the OAuth2 login token is what the
        // login_client_id claim must carry.
        final OAuth2AuthenticationToken login = new OAuth2AuthenticationToken(
                new DefaultOAuth2User(List.of(), java.util.Map.of("sub", "42"), "sub"), List.of(), "just-auth-login");

        final String jwt = _converter.convert(new JustAuthToken(new ProfileId(42), tenantId, login, null, loginId));

        // withRequireSubject makes verification fail when the sub claim is missing.
        final JwtClaims claims = _verifier.verify(new JwtVerificationConstraintBuilder().withRequireSubject(), jwt);
        assertThat(claims.getSubject()).isEqualTo("42");
        assertThat(claims.getStringClaimValue("tenantId")).isEqualTo(tenantId.asString());
        assertThat(claims.getStringClaimValue("login_id")).isEqualTo(loginId.toUUIDString());
        // The profileId claim keeps the typed form PROFILE,42, while sub holds only the number 42.
        assertThat(claims.getStringClaimValue("profileId")).isEqualTo("PROFILE,42");
        assertThat(claims.getStringClaimValue("login_client_id")).isEqualTo("just-auth-login");

        // The last four characters lie in the signature part of the compact token. They are
        // replaced with BBBB if the token ends in AAAA and with AAAA otherwise, so the token
        // always changes and its signature no longer matches.
        final String tampered = jwt.substring(0, jwt.length() - 4) + (jwt.endsWith("AAAA") ? "BBBB" : "AAAA");
        assertThatThrownBy(() -> _verifier.verify(new JwtVerificationConstraintBuilder(), tampered))
                .isInstanceOf(InvalidJwtException.class);
    }

    @Test
    void refreshedJwtTakesTheProfileIdFromATypedSubjectToo() throws Exception {
        // Starts from claims whose subject is the typed PROFILE,42 and whose login_id is "l".
        final String typed = _converter.generateRefreshedJwt(new JwtAuthenticationToken(
                JwtClaims.parse("{\"sub\":\"PROFILE,42\",\"login_id\":\"l\"}"), "raw"));

        final JwtClaims claims = _verifier.verify(new JwtVerificationConstraintBuilder(), typed);
        // The refreshed token's sub is reduced to 42, and login_id carries over unchanged.
        assertThat(claims.getSubject()).isEqualTo("42");
        assertThat(claims.getStringClaimValue("login_id")).isEqualTo("l");
    }
}
