/*
 * Declares the just.stats.userStats topic as a NewTopic bean, which Spring Kafka's admin creates
 * at startup when it does not exist yet.
 */
package de.braretix.gateway.config;

import java.time.Duration;
import java.util.Map;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.TopicConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for Kafka topics. Ensures topics exist with the default settings.
 */
@Configuration
public class KafkaTopicConfiguration {

    /**
     * Seven days is 604,800,000 ms. It is kept as a string because topic configs take string
     * values.
     */
    private static final String SEVEN_DAYS_IN_MS = String.valueOf(Duration.ofDays(7).toMillis());
    private static final Map<String, String> DEFAULT_TOPIC_CONFIG = Map.of(
            TopicConfig.RETENTION_MS_CONFIG, SEVEN_DAYS_IN_MS,
            TopicConfig.SEGMENT_MS_CONFIG, SEVEN_DAYS_IN_MS,
            TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_DELETE);

    private static NewTopic topicFactory(final String topicName, final int partitions) {
        // A replication factor of 1 keeps a single copy of each partition.
        return new NewTopic(topicName, partitions, (short) 1).configs(DEFAULT_TOPIC_CONFIG);
    }

    @Bean
    public NewTopic userStatsTopic() {
        return topicFactory("just.stats.userStats", 1);
    }
}
