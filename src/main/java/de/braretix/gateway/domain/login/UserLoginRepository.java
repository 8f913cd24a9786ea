/*
 * Reactive Spring Data repository for UserLogin entities keyed by UserLoginId, with CRUD and
 * sorting support.
 */
package de.braretix.gateway.domain.login;

import java.time.Instant;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.data.repository.reactive.ReactiveSortingRepository;

import reactor.core.publisher.Mono;

public interface UserLoginRepository
        extends ReactiveCrudRepository<UserLogin, UserLoginId>,
        ReactiveSortingRepository<UserLogin, UserLoginId> {

    /**
     * Derived delete query that removes every login whose expiry is strictly before the given
     * instant. The Mono emits the number of deleted rows.
     */
    Mono<Long> deleteByExpiresAtBefore(final Instant expiresAt);
}
