/*
 * Immutable Jackson-bound payload of one tenant record, built only through the annotated creator
 * constructor. It requires id and name, while subdomain and msTeamsSettings may be absent and then
 * stay null, so readers must check them.
 */
package de.braretix.gateway.kafka.tenant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.gateway.ids.TenantId;

import org.jspecify.annotations.Nullable;

public class TenantKafkaModel {

	private final TenantId _id;
	private final String _name;
	private final @Nullable String _subdomain;
	private final @Nullable MsTeamsSettings _msTeamsSettings;

	/**
	 * Jackson fails the whole record if id or name is missing, because both are required creator
	 * properties.
	 */
	@JsonCreator
	@JsonIgnoreProperties(ignoreUnknown = true)
	public TenantKafkaModel(
			@JsonProperty(value = "id", required = true) final TenantId id,
			@JsonProperty(value = "name", required = true) final String name,
			@JsonProperty("subdomain") final @Nullable String subdomain,
			@JsonProperty("msTeamsSettings") final @Nullable MsTeamsSettings msTeamsSettings) {
		_id = id;
		_name = name;
		_subdomain = subdomain;
		_msTeamsSettings = msTeamsSettings;
	}

	public TenantId getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public @Nullable String getSubdomain() {
		return _subdomain;
	}

	public @Nullable MsTeamsSettings getMsTeamsSettings() {
		return _msTeamsSettings;
	}

	/**
	 * If the settings object is present, it must contain enabled, because that is a required
	 * creator property of the record's constructor.
	 */
	public record MsTeamsSettings(@JsonProperty(value = "enabled", required = true) boolean enabled){}
}
