/*
 * Active only when tracing export is enabled, it adds an observation predicate that drops HTTP
 * server request observations for monitoring paths.
 */
package de.braretix.gateway.config;

import io.micrometer.observation.ObservationPredicate;

import org.springframework.boot.micrometer.tracing.autoconfigure.ConditionalOnEnabledTracingExport;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.observation.ServerRequestObservationContext;

@Configuration
@ConditionalOnEnabledTracingExport
public class MonitoringConfiguration {

    @Bean
    ObservationPredicate noUiResourceObservations() {
        return (name, context) -> {

            // Other observation names, and http.server.requests contexts of another type, fall
            // through and are kept.
            if (name.equals("http.server.requests")) {
                if (context instanceof ServerRequestObservationContext serverContext) {
                    if (serverContext.getCarrier() != null) {
                        String uri = serverContext.getCarrier().getPath()
                                .pathWithinApplication()
                                .value();

                        // A substring test, so /monitoring/health is dropped while /api/orders is
                        // kept, and any path containing /monitoring anywhere is dropped.
                        return !uri.contains("/monitoring");
                    }
                    // A server request context with no request carrier is dropped as well.
                    return false;
                }
            }
            return true;
        };
    }
}
