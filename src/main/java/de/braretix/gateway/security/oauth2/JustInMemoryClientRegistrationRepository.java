/*
 * Holds the OAuth2 client registrations built from Spring Boot client properties, tags the known
 * registration ids with client targets in their provider metadata, and answers lookups by
 * registration id, client id plus issuer, or target. It also keeps a map of JWT authentication
 * managers, keyed by issuer URL, in step with the registrations. save and delete first change the
 * registration map, then resync the managers, and then push the current default desktop IdP into
 * the login entry point.
 */
package de.braretix.gateway.security.oauth2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientPropertiesMapper;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * This Repository holds the configured client registrations and makes external IdP-Services available. One of the
 * configured External IdPs should be marked as "defaultProvider" in order to forward users that access the server via
 * a web-browser to that IdP. The login-flow will be handled via that IdP.
 */
@Service
@SuppressWarnings({"PMD.ServiceOrDaoClassShouldEndWithImplClassRule", "PMD.AtLeastOneConstructorRule", "ToStringExcludesAllFieldsRule", "TODO"})
@ParametersAreNonnullByDefault
public class JustInMemoryClientRegistrationRepository
    implements ReactiveClientRegistrationRepository, Iterable<ClientRegistration> {

  // Key in the provider configuration metadata whose value, when present, is a Set of ClientTarget
  // values.
  private static final String TARGETS_MAP_KEY = "targets";

  private static final Logger LOG = LoggerFactory.getLogger(
      JustInMemoryClientRegistrationRepository.class);

  // Keys are issuer URLs re-serialised by getHostResolverKeyFromIssuer; addManager fills the map,
  // updateAuthenticationManagers prunes it and resolve reads it.
  private final ConcurrentHashMap<String, ReactiveAuthenticationManager> _authenticationManagers = new ConcurrentHashMap<>();

  private final JustOauthLoginAuthenticationEntryPoint _justOauthLoginAuthenticationEntryPoint;

  private final JwtAuthenticationManagerFactory _jwtAuthenticationManagerFactory;

  private final Map<String, ClientRegistration> _registrations;

  // true if a default external desktop IdP is configured
  private volatile boolean _externalIdpConfigured = false;

  @SuppressFBWarnings(value = "MC", justification = "would need refactoring that should not be part of this commit")
  public JustInMemoryClientRegistrationRepository(final OAuth2ClientProperties properties, final JustOauthLoginAuthenticationEntryPoint justOauthLoginAuthenticationEntryPoint,
      final JwtAuthenticationManagerFactory jwtAuthenticationManagerFactory) {
    _justOauthLoginAuthenticationEntryPoint = justOauthLoginAuthenticationEntryPoint;
    // The registrations must be built before the default IdP is looked up on the next line. A
    // concurrent map lets saves and deletes run while lookups stream over it.
    _registrations = new ConcurrentHashMap<>(initializeRegistrations(properties));

    _justOauthLoginAuthenticationEntryPoint.setDefaultIdp(getDefaultDesktopClient());
    _jwtAuthenticationManagerFactory = jwtAuthenticationManagerFactory;
    // the configured issuers get their authentication managers before the first save or delete
    updateAuthenticationManagers();
  }

  @Nonnull
  private static Predicate<ClientRegistration> clientsForTarget(final ClientTarget target) {
    // A registration whose metadata has no targets entry, or holds something other than a Set
    // under it, matches no target.
    return r -> {
      var targetsObject = r.getProviderDetails().getConfigurationMetadata().get(TARGETS_MAP_KEY);
      if (targetsObject instanceof Set<?> targets) {
        return targets.contains(target);
      }
      return false;
    };
  }

  private static boolean isDefault(final ClientRegistration r) {
    // Only a Boolean.TRUE value counts, so a missing entry or any other value, including the
    // string "true", is not a default.
    return r.getProviderDetails().getConfigurationMetadata().getOrDefault("defaultProvider", false)
        .equals(Boolean.TRUE);
  }

  @Nonnull
  private static Map<String, ClientRegistration> initializeRegistrations(final OAuth2ClientProperties properties) {
    // same logic as for the InMemoryClientRegistrationRepository, but we add ClientTargets in case certain ClientRegistrationIds (registrationId) are known

    return new OAuth2ClientPropertiesMapper(properties).asClientRegistrations().values()
        .stream()
        .map(c -> {
          // providerConfigurationMetadata sets the metadata to a map holding only the targets set,
          // so these two registrations carry no other metadata such as defaultProvider.
          if (c.getRegistrationId().equals("just_mobile")) {
            return ClientRegistration.withClientRegistration(c)
                .providerConfigurationMetadata(Map.of(TARGETS_MAP_KEY, Set.of(ClientTarget.MOBILE_SOCIAL)))
                .build();
          }
          if (c.getRegistrationId().equals("just")) {
            return ClientRegistration.withClientRegistration(c)
                .providerConfigurationMetadata(Map.of(TARGETS_MAP_KEY, Set.of(ClientTarget.DESKTOP)))
                .build();
          }

          return c;
        })
        .collect(Collectors.toMap(ClientRegistration::getRegistrationId, Function.identity()));
  }

  @Override
  public synchronized Iterator<ClientRegistration> iterator() {
    return _registrations.values()
        .iterator();
  }

  @Override
  public synchronized Mono<ClientRegistration> findByRegistrationId(final String registrationId) {
    return Mono.justOrEmpty(_registrations.get(registrationId));
  }

  // Registrations with a null or blank issuer URI need no manager. Every required issuer is added
  // first, then any existing key that is no longer required is removed from the live key set view.
  private void updateAuthenticationManagers() {
    var currentlyActiveIssuers = _authenticationManagers.keySet();
    var requiredIssuers = _registrations.values()
        .stream()
        .map(it -> it.getProviderDetails()
            .getIssuerUri())
        .filter(Objects::nonNull)
        .filter(Predicate.not(String::isBlank))
        .collect(Collectors.toSet());

    requiredIssuers.forEach(this::addManager);
    currentlyActiveIssuers.forEach(uri -> {
      if (!requiredIssuers.contains(uri)) {
        _authenticationManagers.remove(uri);
      }
    });
  }

  private void addManager(final String issuerUri) {
    // An issuer that already has a manager keeps it, so a save or delete does not rebuild managers
    // for unchanged issuers.
    if (_authenticationManagers.containsKey(issuerUri)) {
      return;
    }
    try {
      // If the factory throws, the failure is only logged and that issuer gets no manager, so
      // resolve returns empty for it.
      var manager = _jwtAuthenticationManagerFactory.fromIssuerLocation(issuerUri);
      String key = getHostResolverKeyFromIssuer(issuerUri);
      if (key!=null) {
        _authenticationManagers.put(key, manager);
      }
    } catch (RuntimeException e) {
      LOG.warn("Authentication manager for issuer-location " + issuerUri + " could not be added.", e);
    }
  }

  @Nonnull
  public Mono<ClientRegistration> findByClientId(final String clientId, final String issuer) {
    // Both issuers are compared by their normalised key. A registration without an issuer URI
    // therefore matches when the given issuer is null or malformed, because both keys are null.
    return Mono.justOrEmpty(
        _registrations.values()
            .stream()
            .filter(r -> r.getClientId()
                .equals(clientId))
            .filter(r -> Objects.equals(getHostResolverKeyFromIssuer(r.getProviderDetails()
                    .getIssuerUri()),
                getHostResolverKeyFromIssuer(issuer)))
            .findFirst()
            .orElse(null));
  }
  @Nonnull
  public Mono<ReactiveAuthenticationManager> resolve(final String issuer) {
    // A null key from a missing or malformed issuer gives an empty Mono, as does an empty key or
    // an issuer without a manager.
    return Mono.justOrEmpty(getHostResolverKeyFromIssuer(issuer))
        .filter(Predicate.not(String::isEmpty))
        .mapNotNull(_authenticationManagers::get);
  }
  @CheckForNull
  private String getHostResolverKeyFromIssuer(@Nullable final String issuer) {
    if (issuer==null) {
      return null;
    } else {
      try {
        // Parsing and re-serialising through java.net.URL means that only strings URL accepts
        // yield a key; anything else is logged and gives null.
        return new URL(issuer).toExternalForm();
      } catch (MalformedURLException e) {
        LOG.warn("malformed issuer: " + issuer, e);
        return null;
      }
    }

  }

  // A registration with an existing id replaces the old one. The map is updated first so that the
  // manager sync and the default IdP lookup both see the change.
  public void save(final ClientRegistration registration) {
    _registrations.put(registration.getRegistrationId(), registration);
    updateAuthenticationManagers();
    updateEntryPoint();
  }

  private void updateEntryPoint() {
    _justOauthLoginAuthenticationEntryPoint.setDefaultIdp(getDefaultDesktopClient());
    // The flag read by isDesktopIdpConfigured is recomputed here, so it follows each save and
    // delete.
    _externalIdpConfigured = getDefaultDesktopClient() != null;
  }

  public void delete(final String clientRegistrationId) {
    _registrations.remove(clientRegistrationId);
    updateAuthenticationManagers();
    updateEntryPoint();
  }

  @Nonnull
  public ClientRegistration getJustMobileClientRegistration() {
    // Throws NullPointerException when no registration with id "just_mobile" exists.
    return Objects.requireNonNull(_registrations.get("just_mobile"));
  }

  @Nonnull
  public ClientRegistration getMobileClientRegistrationForTarget(final ClientTarget target){
    // If several external registrations match the target, the one returned depends on the map's
    // iteration order, which ConcurrentHashMap does not fix.
    return _registrations.values()
        .stream()
        .filter(clientsForTarget(target))
        // external IdPs take precedence; the built-in mobile registration is the fallback
        .filter(r->!JustLoginHelper.isJustIdp(r.getRegistrationId()))
        .findFirst()
        .orElseGet(this::getJustMobileClientRegistration);
  }

  @Nonnull
  public Set<ClientRegistration> getAllDesktopClients() {
    // The result is an unmodifiable snapshot; later saves and deletes do not change it.
    return _registrations.values().stream().filter(clientsForTarget(ClientTarget.DESKTOP))
        .collect(Collectors.toUnmodifiableSet());
  }

  @CheckForNull
  private ClientRegistration getDefaultDesktopClient() {
    // Returns null when no external desktop registration is marked default, and that null is
    // handed to the entry point as the default IdP.
    return _registrations.values()
        .stream()
        .filter(clientsForTarget(ClientTarget.DESKTOP))
        .filter(r -> !JustLoginHelper.isJustIdp(r.getRegistrationId()))
        .filter(JustInMemoryClientRegistrationRepository::isDefault)
        .findFirst()
        .orElse(null);
  }

  // Reads the volatile flag without locking, so callers see the value from the latest finished
  // updateEntryPoint.
  public boolean isDesktopIdpConfigured() {
    return _externalIdpConfigured;
  }

}
