/*
 * JSON payload of an external-id mapping record, bound by Jackson through its constructor.
 */
package de.braretix.gateway.kafka;

import de.braretix.gateway.ids.ExternalId;
import de.braretix.gateway.ids.TenantId;

import java.beans.ConstructorProperties;

import org.jspecify.annotations.Nullable;

public class ExternalIdKafkaPayloadDto {
  private final ExternalId _externalId;
  private final TenantId _tenantId;

  /**
   * Jackson binds the JSON properties domain, externalId and tenantId to the parameters in this
   * order. A null domain gives an ExternalId without a domain. A missing or malformed tenantId
   * makes TenantId.parse throw IllegalArgumentException.
   */
  @ConstructorProperties({"domain", "externalId", "tenantId"})
  public ExternalIdKafkaPayloadDto(
      @Nullable final String domain, final String externalId, final String tenantId) {
    _externalId = new ExternalId(externalId, domain);
    _tenantId = TenantId.parse(tenantId);
  }

  public ExternalId getExternalId() {
    return _externalId;
  }

  public TenantId getTenantId() {
    return _tenantId;
  }
}
