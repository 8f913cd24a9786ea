package de.braretix.gateway.config;

import de.braretix.gateway.converter.StringToErrorCodeConverter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.config.WebFluxConfigurer;

/**
 * Registers StringToErrorCodeConverter so WebFlux can convert request string values into the
 * converter's target type during binding.
 */
@Configuration
@EnableWebFlux
@ConditionalOnWebApplication
public class WebfluxConfiguration implements WebFluxConfigurer {

  @Override
  public void addFormatters(final FormatterRegistry registry) {
    registry.addConverter(
        new StringToErrorCodeConverter());
  }

}
