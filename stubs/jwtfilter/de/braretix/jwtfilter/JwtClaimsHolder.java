// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Read access to the claims of a verified JWT.
package de.braretix.jwtfilter;

import java.time.Instant;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface JwtClaimsHolder {

    String getSubject();

    /**
     * All claims except the registered ones (iss, sub, aud, exp, nbf, iat, jti).
     */
    Map<String, Object> getCustomJwtClaims();

    @Nullable
    Instant getExpirationTime();
}
