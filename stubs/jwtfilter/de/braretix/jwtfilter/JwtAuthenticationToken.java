// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// An authenticated Spring Security token built from the claims of a verified JWT.
package de.braretix.jwtfilter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.ReservedClaimNames;
import org.jspecify.annotations.Nullable;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The principal is the JWT subject, the credentials are the raw token. Each entry of a "scope"
 * claim (comma and/or whitespace separated string, or a list of strings) becomes an authority
 * "SCOPE_entry".
 */
public class JwtAuthenticationToken extends AbstractAuthenticationToken implements JwtClaimsHolder {

    private static final long serialVersionUID = 1L;

    private static final Set<String> REGISTERED_CLAIMS = Set.of(
            ReservedClaimNames.ISSUER,
            ReservedClaimNames.SUBJECT,
            ReservedClaimNames.AUDIENCE,
            ReservedClaimNames.EXPIRATION_TIME,
            ReservedClaimNames.NOT_BEFORE,
            ReservedClaimNames.ISSUED_AT,
            ReservedClaimNames.JWT_ID);

    private static final String SCOPE_CLAIM = "scope";

    private static final String SCOPE_PREFIX = "SCOPE_";

    private final String _subject;

    private final Map<String, Object> _customJwtClaims;

    private final @Nullable Instant _expirationTime;

    private final String _token;

    /**
     * @param claims the claims of a verified JWT
     * @param token the raw JWT string, kept as credentials
     * @throws MalformedClaimException if sub, exp or scope have the wrong type
     */
    public JwtAuthenticationToken(final JwtClaims claims, final String token) throws MalformedClaimException {
        super(scopeAuthorities(claims));
        _subject = claims.getSubject();
        _token = token;
        final NumericDate expirationTime = claims.getExpirationTime();
        _expirationTime = expirationTime == null ? null : Instant.ofEpochSecond(expirationTime.getValue());
        final Map<String, Object> customClaims = new LinkedHashMap<>(claims.getClaimsMap());
        customClaims.keySet().removeAll(REGISTERED_CLAIMS);
        _customJwtClaims = Collections.unmodifiableMap(customClaims);
        setAuthenticated(true);
    }

    @Override
    public String getPrincipal() {
        return _subject;
    }

    @Override
    public String getCredentials() {
        return _token;
    }

    @Override
    public String getSubject() {
        return _subject;
    }

    @Override
    public Map<String, Object> getCustomJwtClaims() {
        return _customJwtClaims;
    }

    @Override
    public @Nullable Instant getExpirationTime() {
        return _expirationTime;
    }

    private static Collection<GrantedAuthority> scopeAuthorities(final JwtClaims claims)
            throws MalformedClaimException {
        final Object scope = claims.getClaimValue(SCOPE_CLAIM);
        final List<String> scopes = new ArrayList<>();
        if (scope instanceof String) {
            for (final String entry : ((String) scope).split("[,\\s]+")) {
                if (!entry.isEmpty()) {
                    scopes.add(entry);
                }
            }
        } else if (scope != null) {
            scopes.addAll(claims.getStringListClaimValue(SCOPE_CLAIM));
        }
        final List<GrantedAuthority> authorities = new ArrayList<>();
        for (final String entry : scopes) {
            authorities.add(new SimpleGrantedAuthority(SCOPE_PREFIX + entry));
        }
        return authorities;
    }
}
