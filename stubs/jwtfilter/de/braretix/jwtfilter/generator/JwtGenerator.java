// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Turns a set of claims into a compact JWT string.
package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import org.jose4j.lang.JoseException;

public interface JwtGenerator {

    String generateJWT(JwtClaimsBuilder claims) throws JoseException, JwtKeyLoadingException;
}
