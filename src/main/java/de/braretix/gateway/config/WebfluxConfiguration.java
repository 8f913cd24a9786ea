/*
 * Adds WebFlux settings that @EnableWebFlux would otherwise leave out. It registers the Thymeleaf
 * reactive view resolver and a String-to-ErrorCode converter, and loads only in a web application.
 */
package de.braretix.gateway.config;

import de.braretix.gateway.converter.StringToErrorCodeConverter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.config.ViewResolverRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.thymeleaf.spring6.view.reactive.ThymeleafReactiveViewResolver;

@Configuration
@EnableWebFlux
@ConditionalOnWebApplication
public class WebfluxConfiguration implements WebFluxConfigurer {

  private final ThymeleafReactiveViewResolver _thymeleafViewResolver;

  public WebfluxConfiguration(final ThymeleafReactiveViewResolver thymeleafViewResolver) {
    _thymeleafViewResolver = thymeleafViewResolver;
  }

  /**
   * EnableWebFlux switches Boot's WebFlux configuration off, so the Thymeleaf view resolver is
   * joined here.
   */
  @Override
  public void configureViewResolvers(final ViewResolverRegistry registry) {
    registry.viewResolver(_thymeleafViewResolver);
  }

  /**
   * Lets Spring convert String values into the type produced by StringToErrorCodeConverter
   * wherever WebFlux binds or converts values through this registry.
   */
  @Override
  public void addFormatters(final FormatterRegistry registry) {
    registry.addConverter(
        new StringToErrorCodeConverter());
  }

}
