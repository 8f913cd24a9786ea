/*
 * Jackson builds this tenant message body, which carries only the trackingSettings object. If that
 * property is missing or null, the getter returns null, so callers must check it before use.
 */
package de.braretix.gateway.kafka.tenant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.ToString;

@ParametersAreNonnullByDefault
@ToString
public class TenantDto {
    private final TrackingSettingsDto _trackingSettingsDto;

    @JsonCreator
    public TenantDto(@JsonProperty("trackingSettings") @Nullable final TrackingSettingsDto trackingSettingsDto) {
        _trackingSettingsDto = trackingSettingsDto;
    }

    @CheckForNull
    public TrackingSettingsDto getTrackingSettingsDto() {
        return _trackingSettingsDto;
    }
}
