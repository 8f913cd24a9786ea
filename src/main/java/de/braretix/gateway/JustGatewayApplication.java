/*
 * Boots the reactive gateway with Spring Boot, scanning R2DBC repositories from the package of
 * R2dbcRepositoryMarker, binding the JWT and common property classes, and turning on scheduled
 * tasks. It also declares two functional routes that serve static files from the classpath. The
 * first maps everything under /gateway/images/ onto the public/images/ folder, and the second
 * answers /moved.html with one fixed file.
 */
package de.braretix.gateway;

import de.braretix.gateway.config.JustCommonConfigurationProperties;
import de.braretix.gateway.domain.R2dbcRepositoryMarker;
import de.braretix.gateway.security.JustJwtProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.security.autoconfigure.ReactiveUserDetailsServiceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * Excluding ReactiveUserDetailsServiceAutoConfiguration stops Spring Boot from creating its
 * default in-memory user store with a generated password.
 */
@SpringBootApplication(exclude = ReactiveUserDetailsServiceAutoConfiguration.class)
@EnableR2dbcRepositories(basePackageClasses = R2dbcRepositoryMarker.class)
@EnableConfigurationProperties({ JustJwtProperties.class, JustCommonConfigurationProperties.class })
@EnableScheduling
public class JustGatewayApplication {

    private static final Logger LOG = LoggerFactory.getLogger(JustGatewayApplication.class);

    public static void main(final String[] args) {
        // Logged at debug level before the Spring context exists, so it appears only when debug
        // logging is already set for this class.
        LOG.debug("__ STARTING APPLICATION __");
        SpringApplication.run(JustGatewayApplication.class, args);
    }

    @Bean
    public RouterFunction<ServerResponse> imgRouter() {
        // The ** pattern maps the rest of the request path onto the folder, so
        // /gateway/images/a/b.png is read from public/images/a/b.png on the classpath.
        return RouterFunctions.resources("/gateway/images/**",
                new ClassPathResource("public/images/"));
    }

    /**
     * The page that JustOauthLoginAuthenticationEntryPoint sends main-domain browser requests to
     * when subdomains are enabled.
     */
    @Bean
    public RouterFunction<ServerResponse> movedPageRouter() {
        // Unlike the images route, this predicate matches one exact path and always answers with
        // the same file.
        return RouterFunctions.resource(RequestPredicates.path("/moved.html"),
                new ClassPathResource("public/moved.html"));
    }
}
