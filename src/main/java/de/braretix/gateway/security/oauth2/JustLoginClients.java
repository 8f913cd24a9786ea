/*
 * Builds two OAuth2 authorization-code client registrations from configured properties, one for
 * mobile login and one for desktop login, and hands them out through getters. Both are built once
 * in the constructor. Because of @RefreshScope, a configuration refresh recreates the bean with
 * the new property values. The entry point in this document uses the desktop registration's id to
 * form its login redirect path.
 */
package de.braretix.gateway.security.oauth2;

import static de.braretix.gateway.security.oauth2.JustLoginHelper.JUST_AUTH_LOGIN_CLIENT_REGISTRATION_ID;
import static de.braretix.gateway.security.oauth2.JustLoginHelper.JUST_LOGIN_ID_CLIENT_ID;
import static de.braretix.gateway.security.oauth2.JustLoginHelper.JUST_MOBILE_LOGIN_CLIENT_REGISTRATION_ID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.OidcScopes;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
public class JustLoginClients {

    /**
     * These paths are appended directly to the configured domain prefix, so a prefix P gives the
     * token URI P/auth/oauth2/token. A prefix ending in a slash would therefore produce a double
     * slash.
     */
    private static final String JUST_AUTH_AUTHORIZE_PATH = "/auth/oauth2/authorize";
    private static final String JUST_AUTH_TOKEN_PATH = "/auth/oauth2/token";
    private static final String TORO_CURRENT_PERSON_PATH = "/toro/api/v1/person/current";
    private static final String JUST_AUTH_JWKS_PATH = "/auth/oauth2/jwks";

    private final ClientRegistration _mobileClient;
    private final ClientRegistration _desktopClient;

    public JustLoginClients(
            @Value("${just.toro.oauth.clientSecret}") final String toroLoginClientSecret,
            @Value("${just.toro.oauth.clientIdMobile}") final String toroMobileClientId,
            @Value("${just.common.system.domainprefix}") final String domainPrefix) {

        // Mobile registration: no client secret is set here, the scope is "api", and the redirect
        // URI is fixed on the configured prefix. User info is read from the current-person
        // endpoint, and its "email" attribute is used as the user name.
        _mobileClient = ClientRegistration
                .withRegistrationId(JUST_MOBILE_LOGIN_CLIENT_REGISTRATION_ID)
                .clientId(toroMobileClientId)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .scope("api")
                .authorizationUri(domainPrefix + JUST_AUTH_AUTHORIZE_PATH)
                .redirectUri(domainPrefix + "/login/oauth2/code/" + JUST_MOBILE_LOGIN_CLIENT_REGISTRATION_ID)
                .tokenUri(domainPrefix + JUST_AUTH_TOKEN_PATH)
                .userInfoUri(domainPrefix + TORO_CURRENT_PERSON_PATH)
                .userNameAttributeName("email")
                .build();

        // Desktop registration: the authorization URI is a bare path, so the browser resolves it
        // against the host it is currently on. The token and JWKS URIs carry the prefix because
        // they are called from the gateway itself. The redirect URI uses Spring Security's
        // {baseScheme}, {baseHost} and {basePort} placeholders, which are filled from the current
        // request so the callback returns to the host that started the login. The secret is sent
        // by HTTP Basic, and the "sub" claim names the user.
        _desktopClient = ClientRegistration.withRegistrationId(JUST_AUTH_LOGIN_CLIENT_REGISTRATION_ID)
                                           .clientId(JUST_LOGIN_ID_CLIENT_ID)
                                           .authorizationUri(JUST_AUTH_AUTHORIZE_PATH)
                                           .tokenUri(domainPrefix + JUST_AUTH_TOKEN_PATH)
                                           .jwkSetUri(domainPrefix + JUST_AUTH_JWKS_PATH)
                                           .scope(OidcScopes.OPENID)
                                           .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                                           .clientSecret(toroLoginClientSecret)
                                           .redirectUri("{baseScheme}://{baseHost}{basePort}/login/oauth2/code/" + JUST_AUTH_LOGIN_CLIENT_REGISTRATION_ID)
                                           .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                                           .userNameAttributeName("sub")
                                           .build();

    }

    public ClientRegistration getMobileClient() {
        return _mobileClient;
    }

    public ClientRegistration getJustAuthDesktopClient() {
        return _desktopClient;
    }

}
