/*
 * Wraps Spring's WebClient-based authorization-code token client, pointed at the WebClient bean
 * qualified "oauthLoginWebClient". Each successful token response is also stored as an attribute
 * on the current exchange, under TOKEN_RESPONSE_ATTRIBUTE, so later steps of the same request can
 * read the raw response.
 */
package de.braretix.gateway.security.oauth2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.ReactiveOAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.WebClientReactiveAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.reactive.ServerWebExchangeContextFilter;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public final class JustReactiveOAuth2AccessTokenResponseClient implements ReactiveOAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> {

    /**
     * The key is prefixed with the fully qualified class name, so it does not clash with other
     * exchange attributes.
     */
    public static final String TOKEN_RESPONSE_ATTRIBUTE = JustReactiveOAuth2AccessTokenResponseClient.class.getName() + ".tokenResponse";

    private final WebClientReactiveAuthorizationCodeTokenResponseClient _tokenResponseClient =
            new WebClientReactiveAuthorizationCodeTokenResponseClient();

    JustReactiveOAuth2AccessTokenResponseClient(@Qualifier("oauthLoginWebClient") final WebClient client) {
        _tokenResponseClient.setWebClient(client);
    }

    @Override
    public Mono<OAuth2AccessTokenResponse> getTokenResponse(final OAuth2AuthorizationCodeGrantRequest request) {
        // The Reactor context is read at subscription time. The exchange is found there only if
        // ServerWebExchangeContextFilter has put it in. Otherwise nothing is stored. Either way
        // the token response is emitted unchanged.
        return _tokenResponseClient
                .getTokenResponse(request)
                .transformDeferredContextual((response, ctx) -> response
                        .doOnNext(tokenResponse -> ServerWebExchangeContextFilter.getExchange(ctx)
                                .ifPresent(exchange -> exchange
                                        .getAttributes()
                                        .put(TOKEN_RESPONSE_ATTRIBUTE, tokenResponse))));
    }

}
