/*
 * Builds one PublicKeyCache from two Base64-encoded environment properties and hands it to both an
 * encrypted JWT generator and an encrypted token verifier, so both beans work from the same key
 * material.
 */
package de.braretix.gateway.config;

import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.util.Base64;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

@Configuration(proxyBeanMethods = false)
public final class JwtConfiguration {

    private final PublicKeyCache _publicKeyCache;

    @Autowired
    public JwtConfiguration(final Environment environment) {

        final Base64.Decoder decoder = Base64.getDecoder();
        // Both keys are read and decoded once here. A missing property becomes an empty Optional
        // instead of failing, while invalid Base64 throws IllegalArgumentException during startup.
        final Optional<byte[]> publicKey = Optional.ofNullable(environment.getProperty("just.common.jwt.publicKey"))
                .map(decoder::decode);
        final Optional<byte[]> privateKey = Optional.ofNullable(environment.getProperty("just.common.jwt.privateKey"))
                .map(decoder::decode);

        // The suppliers always return the Optionals decoded above, so property changes after
        // startup are not picked up.
        _publicKeyCache = new PublicKeyCache(() -> privateKey, () -> publicKey);
    }

    /**
     * Primary makes this generator the one injected wherever another JwtGenerator bean also
     * exists.
     */
    @Primary
    @Bean
    public JwtGenerator createJwtGenerator() {
        return JwtGenerators.createEncryptedJwtGenerator(_publicKeyCache);
    }

    @Bean
    public JwtVerifier createJwtVerifier() {
        return JwtVerifiers.createEncryptedTokenVerifier(_publicKeyCache);
    }
}
