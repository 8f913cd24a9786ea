/*
 * Stand-in for the auto-configuration of the gateway's webflux proxy library: registers the
 * ProxyExchange argument resolver with WebFlux, as the library does.
 */
package org.springframework.cloud.gateway.webflux.config;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.gateway.webflux.ProxyExchangeArgumentResolver;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.result.method.annotation.ArgumentResolverConfigurer;

@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class ProxyResponseAutoConfiguration implements WebFluxConfigurer {

    @Override
    public void configureArgumentResolvers(final ArgumentResolverConfigurer configurer) {
        configurer.addCustomResolver(new ProxyExchangeArgumentResolver());
    }
}
