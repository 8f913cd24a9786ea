// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Checks a JWT string and returns its claims.
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

public interface JwtVerifier {

    JwtClaims verify(JwtVerificationConstraintBuilder constraints, String token)
            throws InvalidJwtException, JwtKeyLoadingException;
}
