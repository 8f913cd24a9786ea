/*
 * Stand-in for the argument resolver of the gateway's webflux proxy library: hands a ProxyExchange
 * for the current request to controller methods that declare one.
 */
package org.springframework.cloud.gateway.webflux;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class ProxyExchangeArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        return ProxyExchange.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Mono<Object> resolveArgument(final MethodParameter parameter, final BindingContext bindingContext,
            final ServerWebExchange exchange) {
        final Type type = parameter.getGenericParameterType();
        final Type responseType = type instanceof ParameterizedType parameterized
                ? parameterized.getActualTypeArguments()[0] : Object.class;
        return Mono.just(new ProxyExchange<>(exchange, responseType));
    }
}
