/*
 * Builds two Kafka producer templates from the configured Spring Boot Kafka properties. They
 * differ only in the value serializer: one writes UserActivity objects as JSON, the other writes
 * strings byte for byte. Both take their settings from newProducerProps, so any other producer
 * setting changes for both at once.
 */
package de.braretix.gateway.config;

import de.braretix.gateway.stats.UserStatsService.UserActivity;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.serializer.JacksonJsonSerializer;

@Configuration
public class KafkaProducerConfiguration {

    private final KafkaProperties _kafkaProperties;

    public KafkaProducerConfiguration(final KafkaProperties kafkaProperties) {
        _kafkaProperties = kafkaProperties;
    }

    /**
     * Sends user activities as JSON.
     */
    @Bean
    public KafkaTemplate<String, UserActivity> userActivityKafkaTemplate() {
        // The factory receives the full property map, so apart from the value serializer this
        // producer behaves exactly like the string one.
        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(newProducerProps(JacksonJsonSerializer.class)));
    }

    /**
     * Sends strings unchanged, so JSON written by the caller arrives as it is.
     */
    @Bean
    public KafkaTemplate<String, String> stringKafkaTemplate() {
        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(newProducerProps(StringSerializer.class)));
    }

    private Map<String, Object> newProducerProps(final Class<?> valueSerializer) {
        // buildProducerProperties gives the settings from configuration. The two puts run after
        // it, so string keys and the chosen value serializer override any serializer set there.
        final Map<String, Object> props = _kafkaProperties.buildProducerProperties();
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer);
        return props;
    }
}
