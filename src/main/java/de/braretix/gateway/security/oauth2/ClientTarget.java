/*
 * Maps the generated protobuf client target and mobile app identifiers to the gateway's two client
 * kinds, and rejects anything else with an IllegalArgumentException.
 */
package de.braretix.gateway.security.oauth2;

import de.braretix.generated.proto.ClientRegistration;

public enum ClientTarget {
    DESKTOP, MOBILE_SOCIAL;

    public static ClientTarget from(final ClientRegistration.Target target) {
        final ClientTarget clientTarget;
        switch (target) {
            case MOBILE_SOCIAL:
                clientTarget = ClientTarget.MOBILE_SOCIAL;
                break;
            case DESKTOP:
                clientTarget = ClientTarget.DESKTOP;
                break;
            default:
                throw new IllegalArgumentException("Got unrecognized client target " + target);
        }
        return clientTarget;
    }

    /**
     * All four listed app ids map to MOBILE_SOCIAL, and no app id yields DESKTOP. Any other string
     * throws, and a null appId fails with a NullPointerException from the string switch.
     */
    public static ClientTarget from(final String appId) {
        switch (appId) {
            case "de.braretix.mobile.SocialPreview":
                // fall through
            case "de.braretix.mobile.social":
                // fall through
            case "de.braretix.mobile.justsocial":
                // fall through
            case "de.braretix.mobile.justsocial.debug":
                return MOBILE_SOCIAL;
            default:
                throw new IllegalArgumentException("Unknown appId " + appId);
        }
    }
}
