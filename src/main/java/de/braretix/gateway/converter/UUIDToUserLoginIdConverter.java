/*
 * Spring Data reading converter that wraps a UUID read from the database into a UserLoginId. It is
 * the counterpart of UserLoginIdToUUIDConverter.
 */
package de.braretix.gateway.converter;

import de.braretix.gateway.domain.login.UserLoginId;

import java.util.UUID;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

@ReadingConverter
public class UUIDToUserLoginIdConverter implements Converter<UUID, UserLoginId> {
    @Override
    public UserLoginId convert(final UUID source) {
        return new UserLoginId(source);
    }
}
