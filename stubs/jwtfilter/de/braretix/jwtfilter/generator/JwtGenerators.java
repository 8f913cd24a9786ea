// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Factory for JWT generators: sign with RS256, then encrypt with RSA-OAEP-256 / A256GCM.
package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.util.Objects;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;

public final class JwtGenerators {

    private JwtGenerators() {
    }

    /**
     * Signs the claims with the private key (JWS, RS256) and encrypts the signed JWT to the public
     * key (JWE, RSA-OAEP-256, A256GCM, cty JWT). Returns the compact JWE.
     */
    public static JwtGenerator createEncryptedJwtGenerator(final PublicKeyCache keys) {
        Objects.requireNonNull(keys, "keys");
        return claims -> {
            final JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.build().toJson());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            jws.setKey(keys.getPrivateKey());
            final String signedJwt = jws.getCompactSerialization();

            final JsonWebEncryption jwe = new JsonWebEncryption();
            jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
            jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_256_GCM);
            jwe.setContentTypeHeaderValue("JWT");
            jwe.setKey(keys.getPublicKey());
            jwe.setPayload(signedJwt);
            return jwe.getCompactSerialization();
        };
    }
}
