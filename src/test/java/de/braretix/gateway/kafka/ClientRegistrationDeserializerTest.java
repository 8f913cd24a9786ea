/*
 * Checks that the deserializer turns a serialized protobuf ClientRegistration back into an equal
 * message, and returns null both for a tombstone's null bytes and for bytes that do not parse.
 */
package de.braretix.gateway.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.generated.proto.ClientRegistration;

import org.junit.jupiter.api.Test;

class ClientRegistrationDeserializerTest {

    private final ClientRegistrationDeserializer _deserializer = new ClientRegistrationDeserializer();

    @Test
    void parsesTheProtobufMessageAndGivesNullForTombstonesAndGarbage() {
        final ClientRegistration registration = ClientRegistration.newBuilder().setRegistrationId("corp")
                .setClientName("Corp").setScope("openid").addTargets(ClientRegistration.Target.MOBILE_SOCIAL)
                .setDefaultProvider(true).setEnabled(true).build();

        final ClientRegistration parsed = _deserializer.deserialize("t", registration.toByteArray());

        assertThat(parsed).isEqualTo(registration);
        assertThat(parsed.getTargetsList()).containsExactly(ClientRegistration.Target.MOBILE_SOCIAL);
        assertThat(parsed.getEnabled()).isTrue();
        assertThat(_deserializer.deserialize("t", null)).isNull();
        // Three arbitrary bytes that do not form a valid message must also give null rather than
        // an exception.
        assertThat(_deserializer.deserialize("t", new byte[] { 7, 7, 7 })).isNull();
    }
}
