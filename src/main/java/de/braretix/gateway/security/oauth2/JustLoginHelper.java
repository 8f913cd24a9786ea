/*
 * Holds the login client ids and registration ids as constants. Two checks report whether a given
 * registration id or client id belongs to this login provider.
 */
package de.braretix.gateway.security.oauth2;

public final class JustLoginHelper {

    public static final String JUST_LOGIN_ID_CLIENT_ID = "just-auth-login";
    public static final String JUST_MOBILE_LOGIN_ID_CLIENT_ID = "just-login-mobile";
    public static final String JUST_AUTOLOGIN_CLIENT_ID = "autologin";
    public static final String JUST_LOGIN_CLIENT_REGISTRATION_ID = "just";
    public static final String JUST_AUTH_LOGIN_CLIENT_REGISTRATION_ID = "just-auth-login";
    public static final String JUST_MOBILE_LOGIN_CLIENT_REGISTRATION_ID = "just_mobile";
    public static final String JUST_AUTH_MOBILE_LOGIN_CLIENT_REGISTRATION_ID = "just-auth-mobile-login";

    /**
     * Exact, case-sensitive comparison against the four registration ids. The argument must not be
     * null, because equals is called on it. Note that "just-auth-login" is both a registration id
     * and a client id.
     */
    public static boolean isJustIdpRegistrationId(final String clientRegistrationId) {
        return clientRegistrationId.equals(JUST_LOGIN_CLIENT_REGISTRATION_ID)
                || clientRegistrationId.equals(JUST_MOBILE_LOGIN_CLIENT_REGISTRATION_ID)
                || clientRegistrationId.equals(JUST_AUTH_LOGIN_CLIENT_REGISTRATION_ID)
                || clientRegistrationId.equals(JUST_AUTH_MOBILE_LOGIN_CLIENT_REGISTRATION_ID)
                ;
    }

    /**
     * Compares against the three client ids, not the registration ids. For example, "just_mobile"
     * returns false here but true in isJustIdpRegistrationId.
     */
    public static boolean isJustClientId(final String clientId) {
        return clientId.equals(JUST_LOGIN_ID_CLIENT_ID)
                || clientId.equals(JUST_MOBILE_LOGIN_ID_CLIENT_ID)
                || clientId.equals(JUST_AUTOLOGIN_CLIENT_ID);
    }
}
