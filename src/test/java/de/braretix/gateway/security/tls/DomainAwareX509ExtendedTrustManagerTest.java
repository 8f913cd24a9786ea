/*
 * Tests a trust manager built from a delegate and a base domain. For the base domain and its
 * direct subdomains, it calls the delegate without the engine and compares the certificate's DNS
 * names with the host itself. For any other host, a deeper subdomain or a missing host, it passes
 * the engine on to the delegate for its usual endpoint check.
 */
package de.braretix.gateway.security.tls;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DomainAwareX509ExtendedTrustManagerTest {

    /**
     * Matching ignores case in both the host and the configured base domain Example.test.
     * a.b.example.test is two levels down, notexample.test only shares the suffix without a dot,
     * and the empty row gives a null host.
     */
    @ParameterizedTest
    @CsvSource({ "example.test, false", "ACME.example.test, false", "a.b.example.test, true",
        "other.test, true", "notexample.test, true", ", true" })
    void hostNameIsCheckedExceptForTheBaseDomainAndItsDirectSubdomains(final String host, final boolean hostChecked)
            throws Exception {
        // The certificate names *.example.test, which covers hosts one level below the base
        // domain.
        final X509Certificate[] chain = { certificateFor("*.example.test") };
        final X509ExtendedTrustManager delegate = mock(X509ExtendedTrustManager.class);
        final SSLEngine engine = engineFor(host);

        new DomainAwareX509ExtendedTrustManager(delegate, "Example.test").checkServerTrusted(chain, "RSA", engine);

        if (hostChecked) {
            // With the engine-taking overload the delegate applies its own endpoint check, and the
            // two-argument overload does not.
            verify(delegate).checkServerTrusted(chain, "RSA", engine);
        } else {
            verify(delegate).checkServerTrusted(chain, "RSA");
        }
    }

    @Test
    void aTrustedCertificateForAnotherHostIsRefusedOnTheBaseDomain() throws Exception {
        // The delegate mock accepts everything, so the CertificateException can only come from the
        // wrapper's own comparison of other.test with acme.example.test.
        final X509Certificate[] chain = { certificateFor("other.test") };
        final DomainAwareX509ExtendedTrustManager trustManager =
                new DomainAwareX509ExtendedTrustManager(mock(X509ExtendedTrustManager.class), "example.test");

        assertThatThrownBy(() -> trustManager.checkServerTrusted(chain, "RSA", engineFor("acme.example.test")))
                .isInstanceOf(CertificateException.class);
    }

    private static X509Certificate certificateFor(final String dnsName) throws Exception {
        final X509Certificate certificate = mock(X509Certificate.class);
        // Each subject alternative name is a [type, value] list, and type 2 is dNSName.
        when(certificate.getSubjectAlternativeNames()).thenReturn(List.<List<?>>of(List.of(2, dnsName)));
        return certificate;
    }

    private static SSLEngine engineFor(final String host) {
        final SSLEngine engine = mock(SSLEngine.class);
        // The peer host is the value that the trust manager compares with the base domain, and it
        // is null for the empty CSV row.
        when(engine.getPeerHost()).thenReturn(host);
        return engine;
    }
}
