package de.braretix.gateway.config;

import de.braretix.gateway.security.tls.DomainAwareX509ExtendedTrustManager;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

/**
 * Configuration for the OAuth login {@link WebClient}.
 * <p>
 * This WebClient is used for server-to-server HTTP calls during OAuth flows, including the
 * OIDC JWK Set endpoint access for ID token validation (via {@link OidcJwtDecoderConfiguration}).
 * <p>
 * The injected {@link WebClient.Builder} is cloned and configured for the target environment:
 * <ul>
 * <li>{@code just.common.usesSelfSignedCertificate=true}: a domain-aware trust manager is used that
 * is given the host of {@code just.common.system.domainprefix} as base domain</li>
 * <li>{@code just.common.usesSelfSignedCertificate=false}: standard SSL validation is used</li>
 * </ul>
 * <p>
 * {@link RefreshScope} allows the bean to be recreated when configuration properties change at runtime.
 */
@Configuration
public class OAuthLoginWebClientConfiguration {

    private final JustCommonConfigurationProperties _commonConfig;
    private final String _baseDomainHost;

    public OAuthLoginWebClientConfiguration(
            final JustCommonConfigurationProperties commonConfig,
            @Value("${just.common.system.domainprefix}") final String domainPrefix) {
        _commonConfig = commonConfig;
        _baseDomainHost = URI.create(domainPrefix).getHost();
    }

    /**
     * A refresh re-runs this method, so switching usesSelfSignedCertificate changes the trust
     * setup without a restart.
     */
    @RefreshScope
    @Bean("oauthLoginWebClient")
    public WebClient oauthLoginWebClient(final WebClient.Builder webClientBuilder)
            throws NoSuchAlgorithmException, KeyStoreException, SSLException {

        if (!_commonConfig.isUsesSelfSignedCertificate()) {
            // Trusted certificate: standard configuration
            return webClientBuilder.clone().build();
        }

        // Self-signed certificate: use a domain-aware trust manager for the base domain
        X509ExtendedTrustManager defaultTrustManager = getDefaultTrustManager();
        X509ExtendedTrustManager domainAwareTrustManager =
                new DomainAwareX509ExtendedTrustManager(defaultTrustManager, _baseDomainHost);

        // Built once per bean creation and shared by every connection made with this client.
        SslContext sslContext = SslContextBuilder.forClient()
                .trustManager(domainAwareTrustManager)
                .build();

        HttpClient httpClient = HttpClient.create()
                .secure(sslSpec -> sslSpec.sslContext(sslContext));

        // Cloning keeps this connector out of the shared builder, so other WebClients built from
        // it are unaffected.
        return webClientBuilder.clone()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }

    private static X509ExtendedTrustManager getDefaultTrustManager()
            throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);

        // The first X509ExtendedTrustManager wins. If there is none, creating the bean fails with
        // IllegalStateException.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509ExtendedTrustManager extendedTrustManager) {
                return extendedTrustManager;
            }
        }

        throw new IllegalStateException("No X509ExtendedTrustManager available");
    }
}
