/*
 * Shared Kafka topic names as constants; the private constructor prevents instantiation.
 */
package de.braretix.gateway.kafka;

public final class KafkaTopics {
    public static final String USER_STATS_TOPIC = "just.stats.userStats";

    private KafkaTopics() {
    }
}
