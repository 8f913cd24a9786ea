/*
 * Listens on the "tracking" Kafka topic and forwards mobile page-view events as HTTP GET calls to
 * the tenant's Matomo endpoint. listen filters each message, looks up the tenant's tracking
 * settings reactively, takes a WebClient from a cache keyed by Matomo base URL, and sends a
 * request whose query string comes from createTrackingUri. All cached clients share one Reactor
 * Netty HttpClient and so one connection pool. Requests are fire-and-forget, and failures are only
 * logged.
 */
package de.braretix.gateway.kafka.tracking;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import de.braretix.gateway.domain.tracking.TrackingSettingsService;
import de.braretix.gateway.ids.TenantId;

import java.net.URI;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

/**
 * sends mobile page view tracking events to matomo if matomo url, site id and
 * auth token are set for the tenant.
 */
@ParametersAreNonnullByDefault
@Service
public class MobileTrackingConsumer {

	private static final Logger LOG = LoggerFactory.getLogger(MobileTrackingConsumer.class);

	private final TrackingSettingsService _trackingSettingsService;
	private final HttpClient _matomoHttpClient;
	/**
	 * One WebClient per distinct Matomo base URL, so tenants that share a URL reuse one client.
	 */
	private final LoadingCache<String, WebClient> _webclientCache;

	public MobileTrackingConsumer(final TrackingSettingsService trackingSettingsService) {
		_trackingSettingsService = trackingSettingsService;

		_matomoHttpClient = initHttpClient();
		// An entry is dropped after 10 minutes without a get and rebuilt by the loader on the next
		// get; the loader reads _matomoHttpClient, which is assigned on the line before.
		_webclientCache = Caffeine.newBuilder().expireAfterAccess(Duration.ofMinutes(10))
				.build(this::getWebClientForBaseUrl);

	}

	@Nonnull
	private HttpClient initHttpClient() {
		// Caps concurrent connections to all Matomo hosts at 10 in total, because every cached
		// WebClient uses this one pool.
		final ConnectionProvider fixedPool = ConnectionProvider.builder("matomoTrackingPool").maxConnections(10).build();
		return HttpClient.create(fixedPool);
	}

	@KafkaListener(topics = "tracking", containerFactory = "mobileTrackingListenerContainerFactory")
	public void listen(@Payload final TrackingValue message) {
		// The constant-first equals lets a missing target, type or client entry count as a
		// non-match instead of throwing.
		if (message.getTarget() != null && "PAGE_VIEW".equals(message.getTarget().get("type"))
				&& "mobile-social".equals(message.getTarget().get("client")) && message.getTenantId() != null) {

			final TenantId tenantId = message.getTenantId();
			// The inner subscribe starts the settings lookup without blocking the listener thread.
			_trackingSettingsService.findSettings(tenantId).doOnSuccess(trackingSettings -> {

				final String matomoUrl = trackingSettings.getMatomoUrl();
				final String matomoSiteId = trackingSettings.getMatomoSiteId();
				final String matomoAuthToken = trackingSettings.getMatomoAuthToken();

				// A tenant missing any of the three settings gets no request at all.
				if (matomoSiteId != null && matomoUrl != null && matomoAuthToken != null) {
					final WebClient client = _webclientCache.get(matomoUrl);

					// Subscribing here sends the request without waiting for the response, so
					// listen returns first; an error is logged and the event is not retried.
					client.get().uri(builder -> createTrackingUri(builder, matomoSiteId, matomoAuthToken, message))
							.retrieve()
							.toBodilessEntity()
							.doOnError(e -> LOG.error(e.getMessage(), e))
							.subscribe();
				}
			}).subscribe();
		} else {
			LOG.debug("not from mobile: {}", message);
		}
	}

	@Nonnull
	private WebClient getWebClientForBaseUrl(final String matomoUrl) {
		return WebClient.builder()
				.clientConnector(new ReactorClientHttpConnector(_matomoHttpClient))
				.filters(filterFunctions -> filterFunctions.add(ExchangeFilterFunction.ofRequestProcessor(clientRequest -> {
					// The guard skips building the redacted URI when debug logging is off.
					if (LOG.isDebugEnabled()) {
						// the auth token is left out of the logged url
						LOG.debug("calling matomo: {}", UriComponentsBuilder.fromUri(clientRequest.url())
								.replaceQueryParam("token_auth").build());
					}
					// The request passes through unchanged; the filter exists only for logging.
					return Mono.just(clientRequest);
				})))
				.baseUrl(matomoUrl + "/matomo.php")
				.build();
	}

	@Nonnull
	protected URI createTrackingUri(final UriBuilder builder, final String matomoSiteId, final String matomoAuthToken,
			final TrackingValue message) {
		// The builder already holds the base URL; this call only adds the query parameters, with
		// rec and apiv always fixed at 1.
		return builder.queryParam("idsite", matomoSiteId)
				.queryParam("token_auth", matomoAuthToken)
				.queryParam("uid", message.getTarget().get("holmesId"))
				// rec=1
				.queryParam("rec", "1")
				// apiv=1
				.queryParam("apiv", "1")
				// url
				.queryParam("url", message.getReferer())
				// user agent
				.queryParam("ua", message.getUserAgent())
				// action name
				.queryParam("action_name", "Page impressions in mobile app Just Social")
				// client ip
				.queryParam("cip", message.getIpAddress())
				// timestamp
				.queryParam("cdt", message.getTimestamp())
				.build();
	}
}
