/*
 * Checks that oauthLoginWebClient accepts a self-signed wildcard certificate on the base domain
 * only when usesSelfSignedCertificate is set. keytool creates a PKCS12 store whose certificate
 * names only *.localhost. A local HTTPS server serves an empty JWKS with it, and the same store
 * becomes the JVM trust store. A standard host check does not match *.localhost against localhost,
 * so with the flag off the handshake fails. After each flag change the refresh-scoped client bean
 * is rebuilt.
 */
package de.braretix.gateway.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.braretix.gateway.GatewayTestSupport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.web.reactive.function.client.WebClient;

class SelfSignedCertificateTest extends GatewayTestSupport {

    private static final char[] PASSWORD = "changeit".toCharArray();

    @Autowired
    @Qualifier("oauthLoginWebClient")
    private WebClient _oauthLoginWebClient;

    @Autowired
    private JustCommonConfigurationProperties _commonConfig;

    @Autowired
    private RefreshScope _refreshScope;

    @Test
    void loginServerCallsTrustTheBaseDomainsWildcardCertificateOnTheBaseDomain(@TempDir final Path dir) throws Exception {
        final Path store = dir.resolve("tls.p12");
        // Needs keytool on the PATH. The certificate is valid for two days, which is enough for
        // one run, and inheritIO shows keytool's output in the test log.
        final Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "tls", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:*.localhost", "-validity", "2").inheritIO().start();
        // A non-zero exit code means the store was not written, so the test stops here.
        assertThat(keytool.waitFor()).isZero();
        final HttpsServer server = httpsServer(store);
        final String jwks = "https://localhost:" + server.getAddress().getPort() + "/jwks";
        // These system properties apply to the whole JVM, so finally clears them again.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            useSelfSignedCertificate(false);
            // block wraps the failure, so the handshake exception is expected as the cause.
            assertThatThrownBy(() -> get(jwks)).hasCauseInstanceOf(javax.net.ssl.SSLHandshakeException.class);

            useSelfSignedCertificate(true);
            assertThat(get(jwks)).isEqualTo("{\"keys\":[]}");
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            // Switches the flag back and rebuilds the client, so later tests in the shared context
            // get the default client.
            useSelfSignedCertificate(false);
            server.stop(0);
        }
    }

    private void useSelfSignedCertificate(final boolean selfSigned) {
        _commonConfig.setUsesSelfSignedCertificate(selfSigned);
        // Refreshing by bean name drops the cached client, so the next call builds it again from
        // the current flag.
        _refreshScope.refresh("oauthLoginWebClient");
    }

    private String get(final String url) {
        // block waits for the body and rethrows any error of the exchange.
        return _oauthLoginWebClient.get().uri(url).retrieve().bodyToMono(String.class).block();
    }

    private static HttpsServer httpsServer(final Path store) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, PASSWORD);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are needed because the server presents a certificate and checks none.
        // Null uses the defaults for trust managers and randomness.
        ssl.init(keys.getKeyManagers(), null, null);
        // Binds the loopback address on a port the system chooses. A backlog of 0 means the system
        // default.
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/jwks", exchange -> {
            final byte[] body = "{\"keys\":[]}".getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
