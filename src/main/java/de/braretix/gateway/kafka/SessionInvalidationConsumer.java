/*
 * Listens for session invalidation messages whose payload is a login id, parses that id, and
 * passes it to SessionCheckService.invalidate.
 */
package de.braretix.gateway.kafka;

import de.braretix.gateway.domain.login.UserLoginId;
import de.braretix.gateway.security.SessionCheckService;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.annotation.PartitionOffset;
import org.springframework.kafka.annotation.TopicPartition;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
public class SessionInvalidationConsumer {

  private static final Logger LOG = LoggerFactory.getLogger(SessionInvalidationConsumer.class);

  private static final String TOPIC = "just.auth.session.invalidation";

  private final SessionCheckService _sessionCheckService;

  public SessionInvalidationConsumer(final SessionCheckService sessionCheckService) {
    _sessionCheckService = sessionCheckService;
  }

  /**
   * Partition 0 is assigned directly with reading from offset 0. Each start therefore replays
   * every past invalidation on that partition, not only new ones, and other partitions are not
   * read.
   */
  @KafkaListener(
      containerFactory = "sessionInvalidationListenerContainerFactory",
      topicPartitions = @TopicPartition(topic = TOPIC, partitions = "0",
          partitionOffsets = @PartitionOffset(partition = "*", initialOffset = "0")))
  public void onSessionInvalidation(
      @Payload(required = false) @Nullable final String loginId) {
    // Null or blank payloads are skipped with a warning rather than parsed. Exceptions from
    // UserLoginId.parse are not caught here and go to the listener container's error handling.
    if (loginId == null || loginId.isBlank()) {
      LOG.warn("Received session invalidation with empty loginId, ignoring");
      return;
    }
    LOG.info("Received session invalidation for loginId={}", loginId);
    _sessionCheckService.invalidate(UserLoginId.parse(loginId));
  }
}
