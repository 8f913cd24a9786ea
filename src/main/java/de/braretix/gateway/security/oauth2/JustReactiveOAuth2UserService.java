/*
 * Loads the OAuth2 user through Spring's default reactive user service. The only change is that it
 * uses the WebClient qualified "oauthLoginWebClient", the same bean the token client in this
 * document uses.
 */
package de.braretix.gateway.security.oauth2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.oauth2.client.userinfo.DefaultReactiveOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.ReactiveOAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public final class JustReactiveOAuth2UserService implements ReactiveOAuth2UserService<OAuth2UserRequest, OAuth2User> {

    /**
     * Configured once in the constructor. The default service fetches the registration's user info
     * URI and names the user by its userNameAttributeName.
     */
    final DefaultReactiveOAuth2UserService _justAuthUserService = new DefaultReactiveOAuth2UserService();

    public JustReactiveOAuth2UserService(@Qualifier("oauthLoginWebClient") final WebClient oauthLoginWebClient) {
        _justAuthUserService.setWebClient(oauthLoginWebClient);
    }

    @Override
    public Mono<OAuth2User> loadUser(final OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        // Passes the request straight through. Any error, including OAuth2AuthenticationException,
        // comes from the default service.
        return _justAuthUserService.loadUser(userRequest);
    }

}
