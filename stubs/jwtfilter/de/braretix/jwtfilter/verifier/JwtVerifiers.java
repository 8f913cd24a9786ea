// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Factory for JWT verifiers: decrypt (RSA-OAEP-256 / A256GCM), check the RS256 signature and expiry.
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.util.Objects;

import org.jose4j.jwa.AlgorithmConstraints.ConstraintType;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

public final class JwtVerifiers {

    private static final int ALLOWED_CLOCK_SKEW_SECONDS = 30;

    private JwtVerifiers() {
    }

    /**
     * Verifies tokens made by JwtGenerators.createEncryptedJwtGenerator: decrypts with the private
     * key, checks the inner signature with the public key, requires an unexpired exp and applies
     * the given constraints. Audience and issuer are not checked.
     */
    public static JwtVerifier createEncryptedTokenVerifier(final PublicKeyCache keys) {
        Objects.requireNonNull(keys, "keys");
        return (constraints, token) -> {
            final JwtConsumerBuilder builder = new JwtConsumerBuilder()
                    .setDecryptionKey(keys.getPrivateKey())
                    .setVerificationKey(keys.getPublicKey())
                    .setEnableRequireEncryption()
                    .setEnableRequireIntegrity()
                    .setJweAlgorithmConstraints(ConstraintType.PERMIT,
                            KeyManagementAlgorithmIdentifiers.RSA_OAEP_256)
                    .setJweContentEncryptionAlgorithmConstraints(ConstraintType.PERMIT,
                            ContentEncryptionAlgorithmIdentifiers.AES_256_GCM)
                    .setJwsAlgorithmConstraints(ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                    .setRequireExpirationTime()
                    .setAllowedClockSkewInSeconds(ALLOWED_CLOCK_SKEW_SECONDS)
                    .setSkipDefaultAudienceValidation();
            constraints.applyTo(builder);
            return builder.build().processToClaims(token);
        };
    }
}
