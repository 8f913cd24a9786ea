/*
 * Keeps an in-memory set of profile ids that may log in, fed from the just.persons Kafka topic.
 * mayLogin answers from that set, so a profile counts as unable to log in until its record has
 * been consumed.
 */
package de.braretix.gateway.security;

import de.braretix.gateway.ids.ProfileId;
import de.braretix.gateway.kafka.JustPersonDto;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.annotation.PartitionOffset;
import org.springframework.kafka.annotation.TopicPartition;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class EmailToProfileMapper {

  private static final String JUST_PERSONS_TOPIC = "just.persons";
  private final Set<ProfileId> _activePersons = ConcurrentHashMap.newKeySet();

  /**
   * Partition 0 is read from offset 0 on each start, so the set is rebuilt from the whole topic
   * history and a later record for the same key overrides an earlier one.
   */
  @KafkaListener(
      containerFactory = "justPersonsContainerFactory",
      topicPartitions = {
          @TopicPartition(
              topic = JUST_PERSONS_TOPIC,
              partitions = {"0"},
              partitionOffsets = @PartitionOffset(partition = "*", initialOffset = "0"))})
  public void listenForJustPersons(
      @Header("kafka_receivedMessageKey") ProfileId internalId,
      @Payload(required = false) @Nullable JustPersonDto personDto) {

    // A null payload, as a tombstone record gives, or an inactive or blocked person removes the
    // id.
    boolean canLogin = personDto != null && personDto.isActive() && !personDto.isBlocked();
    if (canLogin) {
      _activePersons.add(internalId);
    } else {
      _activePersons.remove(internalId);
    }
  }

  public boolean mayLogin(final ProfileId profileId) {
    return _activePersons.contains(profileId);
  }
}
