/*
 * Serves OAuth2 client registrations from the reactive repository and keeps one JWT authentication
 * manager per issuer named among them. Lookups by registration id go through a one-minute Caffeine
 * cache of Monos. A save, a delete or a refresh clears that cache and recomputes the issuer map.
 * Once the application is ready, init writes the configured desktop and mobile clients, deletes
 * the registration with id just-auth-mobile-login and refreshes; later refresh events repeat this,
 * while earlier ones are ignored. resolve then picks the manager for a token's issuer by its
 * normalized URL.
 */
package de.braretix.gateway.security.oauth2;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import de.braretix.gateway.domain.idp.JustClientRegistration;
import de.braretix.gateway.domain.idp.JustClientRegistrationRepository;
import de.braretix.gateway.ids.TenantId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class JustClientRegistrationService implements ReactiveClientRegistrationRepository {
    private static final Logger LOG = LoggerFactory.getLogger(JustClientRegistrationService.class);
    /**
     * Keyed by the issuer's URL external form as produced by getHostResolverKeyFromIssuer, not by
     * the raw issuer string. Entries are added and dropped by updateAuthenticationManagers.
     */
    private final ConcurrentHashMap<String, ReactiveAuthenticationManager> _authenticationManagers = new ConcurrentHashMap<>();
    private final JwtAuthenticationManagerFactory _jwtAuthenticationManagerFactory;
    private final JustClientRegistrationRepository _repository;
    private final JustLoginClients _justLoginClients;
    /**
     * Holds the Mono for each registration id, not the loaded registration; entries expire one
     * minute after they are written or are dropped together by refresh.
     */
    private final LoadingCache<String, Mono<ClientRegistration>> _clientRegistrationCache;
    /**
     * Set only after the first init has been called, so handleRefreshEvent does nothing until the
     * application is ready.
     */
    private final AtomicBoolean _ready = new AtomicBoolean(false);

    @SuppressWarnings({
            "MC", "CT"
    })
    @SuppressFBWarnings(
            value = {
                "MC", "CT"
            },
            justification = "would need refactoring that should not be part of this commit")
    public JustClientRegistrationService(final JwtAuthenticationManagerFactory jwtAuthenticationManagerFactory, final JustClientRegistrationRepository repository,
            final JustLoginClients justLoginClients) {
        this._repository = repository;
        this._justLoginClients = justLoginClients;
        this._jwtAuthenticationManagerFactory = jwtAuthenticationManagerFactory;
        // On a miss the loader builds a Mono that converts the stored entity. An unknown id yields
        // an empty Mono, which is cached like any other value.
        this._clientRegistrationCache = Caffeine.newBuilder() //
                .expireAfterWrite(Duration.ofMinutes(1)) //
                .build(registrationId -> //
                this._repository.findById(registrationId) //
                        .map(JustClientRegistration::toClientRegistration) //
                );
    }

    @EventListener
    public void handleRefreshEvent(final RefreshEvent event) {
        if (_ready.get()) {
            init();
        }
    }

    @EventListener
    public void handleApplicationReadyEvent(final ApplicationReadyEvent event) {
        // init is called before the flag is set, so a refresh event handled while this first init
        // runs is skipped rather than starting init a second time.
        init();
        _ready.compareAndSet(false, true);
        LOG.info("ready: {}", _ready.get());
    }

    private void init() {
        LOG.info("init registrations");
        // Each operation is subscribed on its own, so the two saves, the delete and the refresh
        // are started independently, and init returns without waiting for any of them.
        _repository.save(_justLoginClients.getJustAuthDesktopClient()).subscribe();
        _repository.save(_justLoginClients.getMobileClient()).subscribe();
        _repository.deleteById("just-auth-mobile-login").subscribe();
        this.refresh().subscribe();
    }

    /**
     * A registration matches only when its provider configuration metadata holds a Set under
     * targets that contains the given target; a missing key or any other value type gives false.
     * The cast is unchecked, but contains compares by equality, so elements of another type just
     * fail to match.
     */
    private static Predicate<ClientRegistration> clientsForTarget(final ClientTarget target) {
        return r -> {
            final Object targetsObject = r.getProviderDetails().getConfigurationMetadata().get("targets");
            if (targetsObject instanceof Set<?>) {
                @SuppressWarnings(
                        "unchecked")
                final Set<ClientTarget> targets = (Set<ClientTarget>) targetsObject;
                return targets.contains(target);
            }
            return false;
        };
    }

    @Override
    public Mono<ClientRegistration> findByRegistrationId(final String registrationId) {
        // On a miss Caffeine runs the loader synchronously; within a minute of loading, the same
        // Mono is returned again.
        return _clientRegistrationCache.get(registrationId);
    }

    private Mono<Void> updateAuthenticationManagers() {
        // The distinct non-null, non-blank issuer URIs of all stored registrations form the
        // required set. Each gets a manager, and any map key outside that set is removed, so an
        // issuer loses its manager once no stored registration names it.
        final Set<String> currentlyActiveIssuers = _authenticationManagers.keySet();
        return _repository
                .findAll()
                .map(JustClientRegistration::toClientRegistration)
                .filter(it -> it.getProviderDetails().getIssuerUri() != null)
                .map(it -> it.getProviderDetails().getIssuerUri())
                .filter(Predicate.not(String::isBlank))
                .collect(Collectors.toSet())
                .doOnSuccess(requiredIssuers -> {
                    requiredIssuers.forEach(this::addManager);
                    currentlyActiveIssuers.forEach(uri -> {
                        if (!requiredIssuers.contains(uri)) {
                            LOG.info("removing authManager for {}", uri);
                            _authenticationManagers.remove(uri);
                        }
                    });
                })
                .then();
    }

    @SuppressWarnings(
            "PMD.AvoidCatchingGenericException")
    private void addManager(final String issuerUri) {
        if (_authenticationManagers.containsKey(issuerUri)) {
            return;
        }
        LOG.info("adding issuer for uri {}", issuerUri);
        try {
            // An IllegalArgumentException from the factory skips this issuer without touching the
            // map, so the next refresh tries it again.
            ReactiveAuthenticationManager manager = _jwtAuthenticationManagerFactory.fromIssuerLocation(issuerUri);
            String key = getHostResolverKeyFromIssuer(issuerUri);
            // A null key means the issuer is not a parsable URL, so no manager is stored for it.
            if (key != null) {
                _authenticationManagers.put(key, manager);
            } else {
                LOG.error("could not resolve reolverKey for issuer {}", issuerUri);
            }
        } catch (IllegalArgumentException e) {
            // skip this issuer and continue with the next one
            LOG.debug("Authentication manager for issuer-location {} could not be added.", issuerUri, e);
        }
    }

    /**
     * Mono.from takes the first matching registration and cancels the rest; with no match the Mono
     * is empty.
     */
    public Mono<ClientRegistration> findByClientId(final String clientId, final String issuer) {
        return Mono //
                .from(_repository.findByClientIdAndIssuerUri(clientId, issuer)) //
                .map(JustClientRegistration::toClientRegistration);
    }

    /**
     * Normalizes the issuer the same way addManager does. A null, malformed or empty key, or an
     * issuer with no manager, yields an empty Mono instead of an error.
     */
    public Mono<ReactiveAuthenticationManager> resolve(final String issuer) {
        return Mono //
                .justOrEmpty(getHostResolverKeyFromIssuer(issuer)) //
                .filter(Predicate.not(String::isEmpty)) //
                .mapNotNull(_authenticationManagers::get); //
    }

    /**
     * Parses the issuer as a java.net.URL and returns its external form, which serves as the map
     * key. A null issuer, or one the URL parser rejects such as a string without a scheme, gives
     * null.
     */
    private @Nullable String getHostResolverKeyFromIssuer(final @Nullable String issuer) {
        if (issuer == null) {
            return null;
        }
        try {
            URL url = new URL(issuer);
            return url.toExternalForm();
        } catch (MalformedURLException e) {
            LOG.warn("malformed issuer: {}", issuer, e);
            return null;
        }
    }

    /**
     * The repository's default save merges the registration into any stored entity with the same
     * registration id before writing.
     */
    public Mono<Void> save(final ClientRegistration registration) {
        LOG.info("save: {} - {} - {}", //
                registration.getRegistrationId(), //
                registration.getProviderDetails().getIssuerUri(), //
                registration.getClientName()//
        );
        // refresh() is called while this chain is being assembled, so the cache is invalidated
        // before the repository save completes. The manager update runs only after the save.
        return _repository.save(registration).then(refresh()).then();
    }

    /**
     * The cache is cleared as soon as refresh is called, while the manager update happens only
     * when the returned Mono is subscribed.
     */
    public Mono<Void> refresh() {
        _clientRegistrationCache.invalidateAll();
        return updateAuthenticationManagers();
    }

    /**
     * As in save, refresh() is evaluated while the chain is assembled. The cache is therefore
     * cleared before the delete finishes, and the managers are recomputed only after it.
     */
    public Mono<Void> delete(final String clientRegistrationId) {
        LOG.info("delete: {}", clientRegistrationId);
        return _repository.deleteById(clientRegistrationId) //
                .then(refresh()) //
                .then();
    }

    /**
     * Returns the configured mobile client, not a stored one.
     */
    public ClientRegistration getJustMobileClientRegistration() {
        return _justLoginClients.getMobileClient();
    }

    /**
     * Picks the first stored registration aimed at the target whose id is not a just-idp
     * registration id. When none qualifies it falls back to the configured mobile client, which is
     * fetched as soon as this method is called.
     */
    public Mono<ClientRegistration> getMobileClientRegistrationForTarget(final ClientTarget target) {
        return _repository.findAll() //
                .map(JustClientRegistration::toClientRegistration) //
                .filter(clientsForTarget(target)) //
                .filter(r -> !JustLoginHelper.isJustIdpRegistrationId(r.getRegistrationId()))//
                .next()//
                .switchIfEmpty(Mono.just(getJustMobileClientRegistration()));

    }

    /**
     * The desktop registrations of the given tenant; null gives the shared ones, which have no
     * tenant.
     */
    public Flux<ClientRegistration> getAllDesktopClients(final @Nullable TenantId tenantId) {
        // The tenant filter applies Objects.equals to the stored entity before conversion. A null
        // tenant id therefore matches only registrations without a tenant, and a given tenant id
        // matches only that tenant's registrations.
        return _repository.findAll() //
                .filter(r -> Objects.equals(r.getTenantId(), tenantId)) //
                .map(JustClientRegistration::toClientRegistration) //
                .filter(clientsForTarget(ClientTarget.DESKTOP));
    }
}
