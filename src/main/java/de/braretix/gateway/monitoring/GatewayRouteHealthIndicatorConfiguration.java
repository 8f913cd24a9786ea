/*
 * On ApplicationReadyEvent, creates one GatewayRouteHealthIndicator for each route whose metadata
 * does not disable monitoring. It registers them together as a composite contributor named
 * "routes", keyed by route id. Routes are collected asynchronously through subscribe, so
 * registration happens after onApplicationEvent has returned. Once "routes" exists, later ready
 * events return early, so routes added afterwards are never picked up.
 */
package de.braretix.gateway.monitoring;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.health.contributor.CompositeReactiveHealthContributor;
import org.springframework.boot.health.contributor.ReactiveHealthContributor;
import org.springframework.boot.health.registry.ReactiveHealthContributorRegistry;
import org.springframework.boot.webclient.autoconfigure.WebClientSsl;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@ConditionalOnWebApplication
@Configuration
public class GatewayRouteHealthIndicatorConfiguration implements ApplicationListener<ApplicationReadyEvent> {

	private final RouteLocator _routeLocator;
	private final ReactiveHealthContributorRegistry _healthContributorRegistry;
	private final WebClientSsl _webclientSsl;
	private final WebClient.Builder _webclientBuilder;

	public GatewayRouteHealthIndicatorConfiguration(final RouteLocator routeLocator, final ReactiveHealthContributorRegistry healthContributorRegistry,
			final WebClientSsl webclientSsl, final WebClient.Builder webclientBuilder) {
		_routeLocator = routeLocator;
		_healthContributorRegistry = healthContributorRegistry;
		_webclientSsl = webclientSsl;
		_webclientBuilder = webclientBuilder;
	}

	@Override
	public void onApplicationEvent(final ApplicationReadyEvent event) {

		// The early return keeps the first registered set of route indicators unchanged.
		ReactiveHealthContributor existingContributor = _healthContributorRegistry.getContributor("routes");

		//already registered
		if (existingContributor != null) {

			//we do not update the registry
			return;
		}

		this._routeLocator.getRoutes().filter(this::monitoringEnabled)
				.map(route -> new GatewayRouteHealthIndicator(route, _webclientSsl, _webclientBuilder))
				.collectList()
				.doOnSuccess(indicators -> {
					// Collectors.toMap throws IllegalStateException on duplicate keys, so two
					// routes sharing an id make this callback fail. An empty route list registers
					// an empty composite.
					Map<String, GatewayRouteHealthIndicator> contributorMap = indicators.stream().collect(Collectors.toMap(i -> i.getRoute().getId(), Function.identity()));
					CompositeReactiveHealthContributor routesContributor = CompositeReactiveHealthContributor.fromMap(contributorMap);
					_healthContributorRegistry.registerContributor("routes", routesContributor);
				}).subscribe();
	}

	private boolean monitoringEnabled(final Route route) {

		// A missing key defaults to "true". parseBoolean ignores case, so "TRUE" enables
		// monitoring, while "yes", "1" or "false" disable it.
		return Boolean.parseBoolean(route.getMetadata().getOrDefault("monitoring-enabled", "true").toString());
	}
}
