/*
 * Checks that the route health indicator reports DOWN with the fixed detail "timeout when
 * retrieving health" when the route's backend accepts a connection but never sends a response.
 */
package de.braretix.gateway.monitoring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.Status;
import org.springframework.boot.webclient.autoconfigure.WebClientSsl;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.web.reactive.function.client.WebClient;

class GatewayRouteHealthIndicatorTest {

    @Test
    void backendThatDoesNotAnswerIsDownWithATimeoutDetail() throws Exception {
        final WebClientSsl ssl = mock(WebClientSsl.class);
        // The SSL bundle customizer does nothing, so the indicator's WebClient keeps its default
        // settings for the plain http route.
        when(ssl.fromBundle("just")).thenReturn(builder -> { });
        // Port 0 takes a free ephemeral port, a backlog of 1 is enough for the single connection,
        // and try-with-resources closes the socket after the assertions.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // the connection waits in the backlog and is never answered
            final Route route = Route.async().id("silent").uri(URI.create("http://localhost:" + silent.getLocalPort()))
                    .predicate(exchange -> true).build();

            // block returns only after the indicator's own timeout has passed, so that timeout
            // sets how long this test runs.
            final Health health = new GatewayRouteHealthIndicator(route, ssl, WebClient.builder()).health().block();

            assertThat(health.getStatus()).isEqualTo(Status.DOWN);
            assertThat(health.getDetails()).isEqualTo(Map.of("error", "timeout when retrieving health"));
        }
    }
}
