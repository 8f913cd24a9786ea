/*
 * Gates a gateway route on a Spring environment property: the predicate matches only while the
 * property's current value equals the configured expected string.
 */
package de.braretix.gateway.predicates;

import java.util.function.Predicate;

import org.springframework.cloud.gateway.handler.predicate.AbstractRoutePredicateFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

@Service
public class ConditionalOnPropertyRoutePredicateFactory
    extends AbstractRoutePredicateFactory<ConditionalOnPropertyRoutePredicateFactory.PredicateFactoryConfig> {

  private final Environment _environment;

  public ConditionalOnPropertyRoutePredicateFactory(Environment env) {
    super(PredicateFactoryConfig.class);
    _environment = env;
  }

  @Override
  public Predicate<ServerWebExchange> apply(PredicateFactoryConfig config) {
    // The property is read on every request, not when the route is built, so a changed environment
    // value takes effect for the existing route.
    return serverWebExchange -> {
      String expectedValue = config.getExpectedValue();
      String actualValue = _environment.getProperty(config.getProperty());

      // An unset property yields null, which never equals the expected value, so with property
      // "feature.x" and expected "true" the route matches only when the property is exactly
      // "true".
      return expectedValue.equals(actualValue);
    };
  }

  public static class PredicateFactoryConfig {

    private String _property = "";
    private String _expectedValue = "";

    public String getProperty() {
      return _property;
    }

    public void setProperty(final String property) {
      _property = property;
    }

    public String getExpectedValue() {
      return _expectedValue;
    }

    public void setExpectedValue(final String expectedValue) {
      _expectedValue = expectedValue;
    }
  }
}
