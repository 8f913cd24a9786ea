/*
 * Stand-in for ProxyExchange of the gateway's webflux proxy library, whose build for this Spring
 * version is not served here. TrackingController takes it as a parameter and calls none of its
 * members, so it only holds the exchange it was resolved for.
 */
package org.springframework.cloud.gateway.webflux;

import java.lang.reflect.Type;

import org.springframework.web.server.ServerWebExchange;

public class ProxyExchange<T> {

    private final ServerWebExchange _exchange;
    private final Type _responseType;

    public ProxyExchange(final ServerWebExchange exchange, final Type responseType) {
        _exchange = exchange;
        _responseType = responseType;
    }
}
