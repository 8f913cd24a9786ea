/*
 * Spring converter that lets string parameters bind to TenantId. Parsing, and any error on
 * malformed input, is left to TenantId.parse.
 */
package de.braretix.gateway.converter;

import de.braretix.gateway.ids.TenantId;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToTenantIdConverter implements Converter<String, TenantId> {

    @Override
    public TenantId convert(final String source) {
        return TenantId.parse(source);
    }
}
