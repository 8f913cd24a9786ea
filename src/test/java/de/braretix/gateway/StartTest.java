/*
 * Checks that the started context has created the expected tables in the public schema and the
 * user stats topic, and that exactly seven Kafka listener containers exist and have been given a
 * partition.
 */
package de.braretix.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.r2dbc.core.DatabaseClient;

class StartTest extends GatewayTestSupport {

    @Autowired
    private DatabaseClient _databaseClient;

    @Autowired
    private KafkaAdmin _kafkaAdmin;

    @Autowired
    private KafkaListenerEndpointRegistry _listenerRegistry;

    @Test
    void startsWithSchemaTopicAndSubscribedListeners() throws Exception {
        final List<String> tables = _databaseClient.sql("SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = 'public'").map(row -> row.get(0, String.class)).all().collectList().block();
        assertThat(tables).contains("tenant", "client_registration", "user_login", "tracking_settings");

        // The admin client uses KafkaAdmin's configuration so it reaches the embedded broker, and
        // try-with-resources closes it.
        try (AdminClient admin = AdminClient.create(_kafkaAdmin.getConfigurationProperties())) {
            assertThat(admin.listTopics().names().get()).contains("just.stats.userStats");
        }

        // This count must change whenever a listener is added or removed.
        assertThat(_listenerRegistry.getListenerContainers()).hasSize(7);
        for (MessageListenerContainer container : _listenerRegistry.getListenerContainers()) {
            // Each embedded topic has one partition, so every container is expected to be assigned
            // exactly one.
            ContainerTestUtils.waitForAssignment(container, 1);
        }
    }
}
