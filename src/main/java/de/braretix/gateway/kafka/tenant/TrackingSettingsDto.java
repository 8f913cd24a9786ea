/*
 * Immutable carrier of the three Matomo values read from the JSON keys matomoAuthToken, matomoUrl
 * and matomoSiteId. TrackingSettingsService copies these values onto the stored entity.
 */
package de.braretix.gateway.kafka.tenant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.ParametersAreNonnullByDefault;

import lombok.Data;

@ParametersAreNonnullByDefault
@Data
public class TrackingSettingsDto {
  private final String _matomoAuthToken;

  private final String _matomoUrl;

  private final String _matomoSiteId;

  /**
   * Jackson binds the constructor parameters by JSON property name, so a key missing from the JSON
   * arrives here as null.
   */
  @JsonCreator
  public TrackingSettingsDto(@JsonProperty("matomoAuthToken") final String matomoAuthToken,
                             @JsonProperty("matomoUrl") final String matomoBaseUrl,
                             @JsonProperty("matomoSiteId") final String matomoSiteId) {
    _matomoAuthToken = matomoAuthToken;
    _matomoUrl = matomoBaseUrl;
    _matomoSiteId = matomoSiteId;
  }
}
