package de.braretix.gateway.config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenValidator;
import org.springframework.security.oauth2.client.oidc.authentication.ReactiveOidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoderFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Custom {@link ReactiveJwtDecoderFactory} for OIDC client registrations.
 * <p>
 * Creates {@link ReactiveJwtDecoder} instances for validating ID tokens from identity providers.
 * <ul>
 * <li>{@code just.common.usesSelfSignedCertificate=true}: the JWK Set is fetched with the
 * {@code oauthLoginWebClient}, which uses a domain-aware trust manager</li>
 * <li>{@code just.common.usesSelfSignedCertificate=false}: the default
 * {@link ReactiveOidcIdTokenDecoderFactory} is used</li>
 * </ul>
 * <p>
 * {@link RefreshScope} allows the bean to be recreated when configuration properties change at runtime.
 *
 * @see OAuthLoginWebClientConfiguration for WebClient configuration
 */
@RefreshScope
@Component
public class OidcJwtDecoderConfiguration implements ReactiveJwtDecoderFactory<ClientRegistration> {

    private final WebClient _oauthLoginWebClient;
    private final JustCommonConfigurationProperties _commonConfig;
    /**
     * Created once per bean instance, so a refresh replaces it along with anything it holds.
     */
    private final ReactiveOidcIdTokenDecoderFactory _delegateFactory = new ReactiveOidcIdTokenDecoderFactory();

    public OidcJwtDecoderConfiguration(
            @Qualifier("oauthLoginWebClient") final WebClient oauthLoginWebClient,
            final JustCommonConfigurationProperties commonConfig) {
        _oauthLoginWebClient = oauthLoginWebClient;
        _commonConfig = commonConfig;
    }

    @Override
    public ReactiveJwtDecoder createDecoder(final ClientRegistration clientRegistration) {
        String jwkSetUri = clientRegistration.getProviderDetails().getJwkSetUri();

        // Fails before any decoder is built. Without a JWK Set URI, only MAC-signed tokens could
        // be checked, and this factory does not support them.
        if (!StringUtils.hasText(jwkSetUri)) {
            throw new IllegalArgumentException(
                    "ClientRegistration '" + clientRegistration.getRegistrationId()
                            + "' has no JWK Set URI configured. "
                            + "MAC-based algorithms are not supported.");
        }

        if (_commonConfig.isUsesSelfSignedCertificate()) {
            // Self-signed certificate: use the OAuth login WebClient with OidcIdTokenValidator.
            // The WebClient has a domain-aware trust manager for the base domain.
            NimbusReactiveJwtDecoder decoder = NimbusReactiveJwtDecoder
                    .withJwkSetUri(jwkSetUri)
                    .webClient(_oauthLoginWebClient)
                    .build();

            // Adds the OIDC ID token checks for this registration, such as issuer and audience, to
            // the default timestamp validation.
            decoder.setJwtValidator(JwtValidators.createDefaultWithValidators(
                    new OidcIdTokenValidator(clientRegistration)));

            return decoder;
        }

        // Trusted certificate: use default factory with standard trust manager
        return _delegateFactory.createDecoder(clientRegistration);
    }
}
