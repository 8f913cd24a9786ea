/*
 * Value object for one tracking event with its target map, tenant, user agent, referer, raw
 * timestamp string and IP address. Lombok @Data adds getters, equals, hashCode and toString; the
 * fields are final, so there are no setters.
 */
package de.braretix.gateway.kafka.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.gateway.ids.TenantId;

import java.util.HashMap;

import lombok.Data;

@Data
public class TrackingValue {

	private final HashMap<String, String> _target;
	private final TenantId _tenantId;
	private final String _userAgent;
	private final String _referer;
	private final String _timestamp;
	private final String _ipAddress;

	/**
	 * The JSON property "time" fills _timestamp, and the timestamp is kept as an unparsed string.
	 */
	public TrackingValue(
			@JsonProperty("target") final HashMap<String, String> target,
			@JsonProperty("tenantId") final TenantId tenantId,
			@JsonProperty("userAgent") final String userAgent,
			@JsonProperty("referer") final String referer,
			@JsonProperty("time") final String timestamp,
			@JsonProperty("ipAddress") final String ipAddress) {
		_target = target;
		_tenantId = tenantId;
		_userAgent = userAgent;
		_referer = referer;
		_timestamp = timestamp;
		_ipAddress = ipAddress;
	}
}
