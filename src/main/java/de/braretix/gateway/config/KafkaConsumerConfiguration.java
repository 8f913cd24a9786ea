/*
 * Defines six Kafka listener container factories, one per consumer concern, all based on Spring
 * Boot's Kafka consumer properties. Each bean method starts from
 * newConsumerFactoryPropsWithDefaults, then sets a group id and the real key and value
 * deserializers, and passes the map to newFactory. Group ids that end in the host name give each
 * instance its own group, so every instance sees every record. Fixed group ids make all instances
 * share one group, so each record goes to only one of them.
 */
package de.braretix.gateway.config;

import de.braretix.gateway.kafka.ClientRegistrationDeserializer;
import de.braretix.gateway.kafka.ExternalIdMappingDeserializer;
import de.braretix.gateway.kafka.JustPersonDto;
import de.braretix.gateway.kafka.ProfileIdDeserializer;
import de.braretix.gateway.kafka.tenant.TenantDto;
import de.braretix.gateway.kafka.tenant.TenantIdDeserializer;
import de.braretix.gateway.kafka.tenant.TenantKafkaModel;
import de.braretix.gateway.kafka.tracking.TrackingValue;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.CommonLoggingErrorHandler;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.kafka.support.serializer.JacksonJsonDeserializer;

@Configuration
@EnableKafka
public class KafkaConsumerConfiguration {

    /**
     * Used as a group id suffix, so host name gw-1 yields the group
     * just.gateway.personsConsumer_gw-1. Two instances with the same host name would therefore
     * share a group.
     */
    private final String _hostname;
    private final KafkaProperties _kafkaProperties;

    @Autowired
    public KafkaConsumerConfiguration(@Value("${system.hostname}") final String hostname,
            final KafkaProperties kafkaProperties) {
        _hostname = hostname;
        _kafkaProperties = kafkaProperties;
    }

    private Map<String, Object> newConsumerFactoryPropsWithDefaults() {
        // Boot's application-level consumer settings, such as bootstrap servers, form the base;
        // the deserializer entries are overwritten right after.
        final Map<String, Object> props = _kafkaProperties.buildConsumerProperties();
        // ErrorHandlingDeserializer catches exceptions from its delegate, so a record that cannot
        // be deserialized reaches the error handler instead of failing on every poll. The delegate
        // classes themselves are set per factory through KEY_DESERIALIZER_CLASS and
        // VALUE_DESERIALIZER_CLASS.
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class);
        return props;
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> justPersonsContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // A per-host group, so every gateway instance receives all person records.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.personsConsumer_" + _hostname);
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, ProfileIdDeserializer.class);
        // The JSON deserializer reads values into the class named by
        // spring.json.value.default.type when a record carries no type header.
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, JacksonJsonDeserializer.class);
        props.put("spring.json.value.default.type", JustPersonDto.class);
        return newFactory(props);
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> sessionInvalidationListenerContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // Also per host, so every instance sees every invalidation. Keys and values stay plain
        // strings.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.sessionInvalidationConsumer_" + _hostname);
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, StringDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, StringDeserializer.class);
        return newFactory(props);
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> justTenantsContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // No host suffix here, so instances split the tenant records among themselves.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.tenantsConsumer");
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, TenantIdDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, JacksonJsonDeserializer.class);
        props.put("spring.json.value.default.type", TenantKafkaModel.class);
        return newFactory(props);
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> trackingSettingsContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // The tracking settings of the tenant records are stored in the database, so all instances
        // share one group, as for the tenants themselves.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.trackingSettingsConsumer");
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, TenantIdDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, JacksonJsonDeserializer.class);
        // The keys are read as in the tenants factory, but the values are read as TenantDto
        // instead of TenantKafkaModel.
        props.put("spring.json.value.default.type", TenantDto.class);
        return newFactory(props);
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> registrationListenerContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // Registrations are stored in the database, so all instances share one group.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.registrationConsumer");
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, StringDeserializer.class);
        // The values go through a dedicated deserializer instead of the JSON one.
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, ClientRegistrationDeserializer.class);
        return newFactory(props);
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> externalIdListenerContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // The mapping is kept in memory, so every instance needs its own group.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.externalIdConsumer_" + _hostname);
        // Keyed by profile id, like the persons factory.
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, ProfileIdDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, ExternalIdMappingDeserializer.class);
        return newFactory(props);
    }

    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> mobileTrackingListenerContainerFactory() {
        final var props = newConsumerFactoryPropsWithDefaults();
        // One shared group, so each page view is sent to Matomo once.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "just.gateway.mobileTrackingConsumer");
        props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, StringDeserializer.class);
        props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, JacksonJsonDeserializer.class);
        props.put("spring.json.value.default.type", TrackingValue.class);
        return newFactory(props);
    }

    /**
     * Each factory gets its own DefaultKafkaConsumerFactory from its own property map.
     * CommonLoggingErrorHandler only logs listener failures, including the deserialization errors
     * passed on by ErrorHandlingDeserializer.
     */
    private static ConcurrentKafkaListenerContainerFactory<String, String> newFactory(final Map<String, Object> props) {
        final var factory = new ConcurrentKafkaListenerContainerFactory<String, String>();
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props));
        factory.setCommonErrorHandler(new CommonLoggingErrorHandler());
        return factory;
    }
}
