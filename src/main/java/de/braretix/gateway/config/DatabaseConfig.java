/*
 * Picks the R2DBC dialect from the connection URL and registers converters between the id value
 * types UserLoginId, TenantId and ProfileId and their column types. For PostgreSQL the two
 * UUID-based ids pass as UUID and ProfileId as Long. For Oracle the UUID-based ids are read from
 * byte arrays and ProfileId maps to BigDecimal. The dialect is fixed once in the constructor, and
 * customConversions reads it to choose one of the two converter sets.
 */
package de.braretix.gateway.config;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.ids.TenantId;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.data.convert.ConverterBuilder;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.OracleDialect;
import org.springframework.data.r2dbc.dialect.PostgresDialect;
import org.springframework.data.r2dbc.dialect.R2dbcDialect;

@Configuration
public class DatabaseConfig {

    /**
     * Only ever OracleDialect.INSTANCE or PostgresDialect.INSTANCE, as getDialect returns nothing
     * else.
     */
    private final R2dbcDialect _databaseDialect;

    public DatabaseConfig(@Value("${spring.r2dbc.url}") final String r2dbcString) {
        _databaseDialect = getDialect(r2dbcString);
    }

    @Bean
    public R2dbcCustomConversions customConversions() {
        // Comparing with the singleton instance means any URL that did not select Oracle gets the
        // PostgreSQL converters.
        if (_databaseDialect.equals(OracleDialect.INSTANCE)) {
            return getOracleConversions();
        }
        return getPostgresConversions();
    }

    private R2dbcCustomConversions getPostgresConversions() {
        // Each ConverterBuilder chain yields a reading converter (column value to id) and a
        // writing converter (id to column value).
        Set<GenericConverter> userLoginIdConverters = ConverterBuilder
                .reading(UUID.class, UserLoginId.class, UserLoginId::new)
                .andWriting(UserLoginId::getId)
                .getConverters();

        Set<GenericConverter> tenantIdConverters = ConverterBuilder
                .reading(UUID.class, TenantId.class, TenantId::new)
                .andWriting(TenantId::getId)
                .getConverters();

        Set<GenericConverter> profileIdConverters = ConverterBuilder
                .reading(Long.class, ProfileId.class, ProfileId::new)
                .andWriting(ProfileId::getId)
                .getConverters();

        List<GenericConverter> converters = new ArrayList<>();
        converters.addAll(profileIdConverters);
        converters.addAll(userLoginIdConverters);
        converters.addAll(tenantIdConverters);

        // Passing the dialect adds its store-specific simple types and conversions next to the
        // custom converters.
        return R2dbcCustomConversions.of(PostgresDialect.INSTANCE, converters);
    }

    private R2dbcCustomConversions getOracleConversions() {
        Set<GenericConverter> userLoginIdConverters = ConverterBuilder
                .reading(byte[].class, UserLoginId.class, bytes -> new UserLoginId(parseUUIDFromByteArray(bytes)))
                .andWriting(UserLoginId::toByteArray)
                .getConverters();

        Set<GenericConverter> tenantIdConverters = ConverterBuilder
                .reading(byte[].class, TenantId.class, bytes -> new TenantId(parseUUIDFromByteArray(bytes)))
                .andWriting(TenantId::toByteArray)
                .getConverters();

        Set<GenericConverter> profileIdConverters = ConverterBuilder
                .reading(BigDecimal.class, ProfileId.class, bd -> new ProfileId(bd.longValue()))
                .andWriting(id -> new BigDecimal(id.getId()))
                .getConverters();

        List<GenericConverter> converters = new ArrayList<>();
        converters.addAll(profileIdConverters);
        converters.addAll(userLoginIdConverters);
        converters.addAll(tenantIdConverters);

        return R2dbcCustomConversions.of(OracleDialect.INSTANCE, converters);
    }

    private UUID parseUUIDFromByteArray(final byte[] bytes) {
        // ByteBuffer is big-endian by default, so bytes 0 to 7 form the high half and bytes 8 to
        // 15 the low half. Bytes after the 16th are ignored, and an array shorter than 16 bytes
        // throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long mostSignificantBits = buffer.getLong();
        long leastSignificantBits = buffer.getLong();
        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    private R2dbcDialect getDialect(final String r2dbcString) {
        if (r2dbcString.contains("oracle")) {
            return OracleDialect.INSTANCE;
        }
        return PostgresDialect.INSTANCE;
    }
}
