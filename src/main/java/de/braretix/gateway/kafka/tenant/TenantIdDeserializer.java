/*
 * Kafka key deserializer that reads the bytes as UTF-8 and hands the text to TenantId.parse. It
 * yields null for a null key, and also when parsing throws IllegalArgumentException, which is
 * logged.
 */
package de.braretix.gateway.kafka.tenant;

import de.braretix.gateway.ids.TenantId;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Deserializer;
import org.jspecify.annotations.Nullable;

@Slf4j
public class TenantIdDeserializer implements Deserializer<TenantId> {

	@Override
	public @Nullable TenantId deserialize(@Nullable final String topic, final byte @Nullable [] data) {

		if (data == null) {
			return null;
		}

		try {

			final String id = new String(data, StandardCharsets.UTF_8);
			return TenantId.parse(id);

		} catch (final IllegalArgumentException e) {

			// Parse failures are logged and then swallowed, so a bad key becomes null instead of
			// an exception.
			log.error("Could not parse incoming TenantId.", e);
			return null;
		}
	}
}
