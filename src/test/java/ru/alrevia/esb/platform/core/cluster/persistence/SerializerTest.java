/*
 * Checks Serializer for Properties. A value written by toString reads back equal through
 * fromString. Base64 text that holds no serialized stream, or that holds a stream of another
 * class, reads back as null. Text that isn't Base64 at all throws instead.
 */
package ru.alrevia.esb.platform.core.cluster.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SerializerTest {
    private final Serializer<Properties> serializer = new Serializer<>(Properties.class);

    @Test
    void roundTripsAValueAndGivesNullForABadStreamOrAnotherClass() {
        Properties properties = new Properties();
        properties.setProperty("key", "value");

        assertEquals(properties, serializer.fromString(serializer.toString(properties)));
        assertNull(serializer.fromString(Base64.getEncoder().encodeToString("no stream".getBytes())));
        // A String serializer's output is a well-formed stream, so this null comes from the class
        // not matching Properties, not from a decoding failure.
        assertNull(serializer.fromString(new Serializer<>(String.class).toString("a string")));
    }

    @Test
    void invalidBase64Throws() {
        assertThrows(IllegalArgumentException.class, () -> serializer.fromString("not~base64"));
    }
}
