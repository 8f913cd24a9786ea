/*
 * Stores identity-provider client registrations reactively and adds an upsert for Spring Security
 * ClientRegistration objects. The registration is converted, merged into any stored entity with
 * the same registration id and written back; lookup by client id and issuer uses a query derived
 * from the method name.
 */
package de.braretix.gateway.domain.idp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistration;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface JustClientRegistrationRepository extends ReactiveCrudRepository<JustClientRegistration, String> {

    Logger LOG = LoggerFactory.getLogger(JustClientRegistrationRepository.class);

    default Mono<JustClientRegistration> save(ClientRegistration clientRegistration) {
        JustClientRegistration registration = JustClientRegistration.fromClientRegistration(clientRegistration);
        // If no entity with that registration id is stored, the freshly converted one is used, so
        // updateFrom runs in both cases before the write.
        return
                findById(registration.getRegistrationId())
                        .switchIfEmpty(Mono.just(registration))
                        .flatMap(c -> {
                            return save(c.updateFrom(clientRegistration));
                        });
    }

    Flux<JustClientRegistration> findByClientIdAndIssuerUri(String clientId, String issuerUri);

}
