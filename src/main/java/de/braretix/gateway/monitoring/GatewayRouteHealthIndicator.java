/*
 * Checks the health of one gateway route by sending a GET to a monitoring path on the route's
 * backend and turning the JSON reply into a Health. The WebClient is built once per indicator,
 * with the route URI as its base URL and the "just" SSL bundle. doHealthCheck delegates to
 * checkRoute, and errors and timeouts become DOWN instead of failing the health call. getRoute
 * exposes the route so the configuration class can key each indicator by route id.
 */
package de.braretix.gateway.monitoring;

import io.netty.handler.timeout.ReadTimeoutException;

import java.time.Duration;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.AbstractReactiveHealthIndicator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.webclient.autoconfigure.WebClientSsl;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientRequest;

public final class GatewayRouteHealthIndicator extends AbstractReactiveHealthIndicator {

	private static final Logger LOG = LoggerFactory.getLogger(GatewayRouteHealthIndicator.class);
	private final Route _route;
	private final WebClient _webClient;

	public GatewayRouteHealthIndicator(
			final Route route, final WebClientSsl webClientSsl, final WebClient.Builder webclientBuilder) {
		_route = route;
		_webClient = webclientBuilder.baseUrl(route.getUri().toString())
				.apply(webClientSsl.fromBundle("just"))
				.build();
	}

	@Override
	protected Mono<Health> doHealthCheck(final Health.Builder builder) {

        // A checked SSLException from checkRoute is turned into a plain DOWN health instead of
        // propagating.
        try {
            return checkRoute(_route);
        } catch (SSLException e) {
			LOG.error(e.getMessage());
            return Mono.just(Health.down().build());
        }
    }

	private Mono<Health> checkRoute(final Route route) throws SSLException {

		// Route metadata "monitoring-uri" overrides the default path, and the path is resolved
		// against the route URI. For example, a route without that key is probed at its URI plus
		// /internal/monitoring/health.
		final var uri = route.getMetadata().getOrDefault("monitoring-uri", "/internal/monitoring/health").toString();

		return _webClient.get()
				.uri(uri)
				.httpRequest(httpRequest -> {

					final HttpClientRequest nativeRequest = httpRequest.getNativeRequest();
					// The 2-second limit applies to waiting for the response. When it expires, the
					// error's cause is a ReadTimeoutException, which the timeout branch below
					// handles.
					nativeRequest.responseTimeout(Duration.ofSeconds(2));
				})
				.retrieve()
				// 5xx responses still carry a health body, so they are not treated as errors
				.onStatus(HttpStatusCode::is5xxServerError, clientResponse -> Mono.empty())
				.bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {
				})
				.map(body -> {

					// A body without "status" counts as DOWN. Any value is passed on verbatim, so
					// OUT_OF_SERVICE keeps its own code, and the whole body becomes the health
					// details.
					final var stringStatus = body.getOrDefault("status", "DOWN").toString();

					if (!stringStatus.equals("UP")) {

						LOG.error("route {}, status: {}", route.getId(), stringStatus);

					} else {

						LOG.debug("route {}, status: {}", route.getId(), stringStatus);
					}

					return Health.status(stringStatus).withDetails(body).build();
				})
				.onErrorResume(e -> {

					// A timeout gets a fixed detail message. Every other failure, such as a
					// refused connection, a 4xx response (which retrieve still raises) or an
					// unreadable body, attaches the exception.
					if (e.getCause() != null && e.getCause() instanceof ReadTimeoutException) {

						LOG.error("route {} is down: timeout exception", route.getId());
						return Mono.just(Health.down().withDetails(Map.of("error", "timeout when retrieving health")).build());

					} else {

						LOG.error("route {} is down: error {}", route.getId(), e.getMessage());
						return Mono.just(Health.down().withException(e).build());
					}

				});
	}

	public Route getRoute() {
		return _route;
	}
}
