// Stand-in for local runs only (not part of the product): sends one record to the real
// single-node Apache Kafka broker that stubs/kafka/start.sh runs locally for the README
// run command. Run through stubs/kafka/produce.sh TOPIC KEY VALUE.
//
// The key is a UTF-8 string; the value is a UTF-8 string, or, given as @FILE, the bytes of
// FILE as they are (e.g. a protobuf record). An empty VALUE sends a tombstone (null value).
// Bootstrap servers: KAFKA_BOOTSTRAP_SERVERS, default localhost:9092.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class Produce {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: produce.sh TOPIC KEY VALUE|@FILE   (VALUE \"\" sends a tombstone)");
            System.exit(2);
        }
        String topic = args[0];
        String key = args[1];
        byte[] value = args[2].isEmpty() ? null
                : args[2].startsWith("@") ? Files.readAllBytes(Path.of(args[2].substring(1)))
                : args[2].getBytes(StandardCharsets.UTF_8);
        String bootstrap = System.getenv().getOrDefault("KAFKA_BOOTSTRAP_SERVERS", "localhost:9092");

        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.ACKS_CONFIG, "all");
        props.put(ProducerConfig.CLIENT_ID_CONFIG, "stubs-kafka-produce");
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, "15000");
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, "30000");
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, "15000");

        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props)) {
            RecordMetadata md = producer.send(new ProducerRecord<>(topic, key, value)).get();
            System.out.printf("sent %s key=%s to %s-%d@%d%n",
                    value == null ? "tombstone" : "record", key, md.topic(), md.partition(), md.offset());
        }
    }
}
