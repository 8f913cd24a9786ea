/*
 * Spring converter that turns strings into ErrorCode values without regard to case. Input is
 * upper-cased and looked up by constant name, and any unmatched name maps to UNKNOWN instead of
 * failing.
 */
package de.braretix.gateway.converter;

import de.braretix.gateway.security.ErrorCode;

import java.util.Locale;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToErrorCodeConverter implements Converter<String, ErrorCode> {

    @Override
    public ErrorCode convert(final String source) {
        try {
            // A fixed English locale keeps upper-casing independent of the server's default locale
            // rules.
            return ErrorCode.valueOf(source.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return ErrorCode.UNKNOWN;
        }
    }
}
