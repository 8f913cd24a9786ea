/*
 * Spring Data writing converter that stores a UserLoginId as its raw UUID. Reads go back through
 * UUIDToUserLoginIdConverter.
 */
package de.braretix.gateway.converter;

import de.braretix.gateway.domain.login.UserLoginId;

import java.util.UUID;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

@WritingConverter
public class UserLoginIdToUUIDConverter implements Converter<UserLoginId, UUID> {
    @Override
    public UUID convert(final UserLoginId source) {
        return source.getId();
    }
}
