/*
 * Persistent record of one login, stored in table user_login. It links a profile and an optional
 * tenant to the client registration used, along with an optional ID token and an expiry. Instances
 * are created through the Lombok builder, which calls the private constructor. A missing id is
 * replaced by a random one, and profile, registration id and expiry must be non-null. The version
 * column drives optimistic locking and is excluded from equals and hashCode.
 */
package de.braretix.gateway.domain.login;

import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;

import java.time.Instant;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@ToString
@EqualsAndHashCode
@Builder
@Table("user_login")
public final class UserLogin {
    @Id
    @Column("id")
    UserLoginId id;

    @Column("profile_id")
    ProfileId profileId;

    @Column("tenant_id")
    @Nullable
    TenantId tenantId;

    @Column("registration_id")
    String registrationId;

    @Column("id_token")
    @Nullable
    String idToken;

    @Column("expires_at")
    Instant expiresAt;

    @Column("version")
    @Version
    @EqualsAndHashCode.Exclude
    long version;

    private UserLogin(
            final @Nullable UserLoginId id,
            final ProfileId profileId,
            final @Nullable TenantId tenantId,
            final String registrationId,
            final @Nullable String idToken,
            final Instant expiresAt,
            final long version) {
        // Because the id is always set, it cannot mark an entity as new. With a primitive version
        // field, Spring Data instead treats a version of 0 as new.
        this.id = (id != null ? id : UserLoginId.random());
        this.profileId = Objects.requireNonNull(profileId);
        this.tenantId = tenantId;
        this.registrationId = Objects.requireNonNull(registrationId);
        this.idToken = idToken;
        this.expiresAt = Objects.requireNonNull(expiresAt);
        this.version = version;
    }
}
