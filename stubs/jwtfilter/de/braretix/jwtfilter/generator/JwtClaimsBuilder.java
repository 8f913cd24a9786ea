// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Collects subject, lifetime and custom claims for a JWT to be generated.
package de.braretix.jwtfilter.generator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

public class JwtClaimsBuilder {

    /** Used when withLifetime is never called. */
    private static final long DEFAULT_LIFETIME_MINUTES = 10L;

    private final Map<String, String> _customClaims = new LinkedHashMap<>();

    private String _subject;

    private long _lifetimeMinutes = DEFAULT_LIFETIME_MINUTES;

    public JwtClaimsBuilder() {
    }

    public JwtClaimsBuilder withSubject(final String subject) {
        _subject = Objects.requireNonNull(subject, "subject");
        return this;
    }

    public JwtClaimsBuilder withLifetime(final long minutes) {
        _lifetimeMinutes = minutes;
        return this;
    }

    public JwtClaimsBuilder withCustomClaim(final String name, final String value) {
        _customClaims.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value"));
        return this;
    }

    /**
     * Builds the claims: the custom claims, then sub (if set), iat = now, exp = now + lifetime and
     * a random jti. The registered claims win over custom claims of the same name.
     */
    public JwtClaims build() {
        final JwtClaims claims = new JwtClaims();
        _customClaims.forEach(claims::setClaim);
        if (_subject != null) {
            claims.setSubject(_subject);
        }
        final NumericDate now = NumericDate.now();
        claims.setIssuedAt(now);
        claims.setExpirationTime(NumericDate.fromSeconds(now.getValue() + _lifetimeMinutes * 60L));
        claims.setGeneratedJwtId();
        return claims;
    }
}
