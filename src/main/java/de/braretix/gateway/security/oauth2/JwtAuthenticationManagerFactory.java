/*
 * Builds a JWT authentication manager for one issuer, whose decoder Spring configures from the
 * metadata published at the issuer location; JustClientRegistrationService calls it for each
 * issuer it tracks.
 */
package de.braretix.gateway.security.oauth2;

import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoders;
import org.springframework.security.oauth2.server.resource.authentication.JwtReactiveAuthenticationManager;
import org.springframework.stereotype.Service;

@Service
public class JwtAuthenticationManagerFactory {
    public ReactiveAuthenticationManager fromIssuerLocation(final String issuerLocation) {
        return new JwtReactiveAuthenticationManager(ReactiveJwtDecoders.fromIssuerLocation(issuerLocation));
    }
}
