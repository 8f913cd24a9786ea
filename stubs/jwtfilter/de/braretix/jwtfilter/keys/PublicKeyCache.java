// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Holds the RSA key pair used for JWTs: parses the key bytes on first use and caches the keys.
package de.braretix.jwtfilter.keys;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The private key is a PKCS#8 DER RSA key, the public key an X.509 DER RSA key. A failed load is
 * not cached, so the next call tries again.
 */
public class PublicKeyCache {

    private static final String RSA = "RSA";

    private final Supplier<Optional<byte[]>> _privateKeySupplier;

    private final Supplier<Optional<byte[]>> _publicKeySupplier;

    private PrivateKey _privateKey;

    private PublicKey _publicKey;

    public PublicKeyCache(final Supplier<Optional<byte[]>> privateKey, final Supplier<Optional<byte[]>> publicKey) {
        _privateKeySupplier = Objects.requireNonNull(privateKey, "privateKey");
        _publicKeySupplier = Objects.requireNonNull(publicKey, "publicKey");
    }

    public synchronized PrivateKey getPrivateKey() throws JwtKeyLoadingException {
        if (_privateKey == null) {
            final byte[] bytes = loadBytes(_privateKeySupplier, "private");
            try {
                _privateKey = KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(bytes));
            } catch (final GeneralSecurityException | RuntimeException e) {
                throw new JwtKeyLoadingException("Could not read JWT private key", e);
            }
        }
        return _privateKey;
    }

    public synchronized PublicKey getPublicKey() throws JwtKeyLoadingException {
        if (_publicKey == null) {
            final byte[] bytes = loadBytes(_publicKeySupplier, "public");
            try {
                _publicKey = KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(bytes));
            } catch (final GeneralSecurityException | RuntimeException e) {
                throw new JwtKeyLoadingException("Could not read JWT public key", e);
            }
        }
        return _publicKey;
    }

    private static byte[] loadBytes(final Supplier<Optional<byte[]>> supplier, final String kind)
            throws JwtKeyLoadingException {
        final Optional<byte[]> bytes;
        try {
            bytes = supplier.get();
        } catch (final RuntimeException e) {
            throw new JwtKeyLoadingException("Could not load JWT " + kind + " key", e);
        }
        if (bytes == null || bytes.isEmpty() || bytes.get().length == 0) {
            throw new JwtKeyLoadingException("No JWT " + kind + " key configured");
        }
        return bytes.get();
    }
}
