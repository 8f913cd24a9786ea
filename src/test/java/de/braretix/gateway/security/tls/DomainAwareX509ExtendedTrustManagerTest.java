package de.braretix.gateway.security.tls;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DomainAwareX509ExtendedTrustManagerTest {

    private static final X509Certificate[] CHAIN = new X509Certificate[0];

    @ParameterizedTest
    @CsvSource({ "example.test, false", "ACME.example.test, false", "a.b.example.test, true",
        "other.test, true", "notexample.test, true", ", true" })
    void hostNameIsCheckedExceptForTheBaseDomainAndItsDirectSubdomains(final String host, final boolean hostChecked)
            throws Exception {
        final X509ExtendedTrustManager delegate = mock(X509ExtendedTrustManager.class);
        final SSLEngine engine = mock(SSLEngine.class);
        when(engine.getPeerHost()).thenReturn(host);

        new DomainAwareX509ExtendedTrustManager(delegate, "Example.test").checkServerTrusted(CHAIN, "RSA", engine);

        if (hostChecked) {
            verify(delegate).checkServerTrusted(CHAIN, "RSA", engine);
        } else {
            verify(delegate).checkServerTrusted(CHAIN, "RSA");
        }
    }
}
