/*
 * Checks the built-in serializers. Each value must survive serializeData followed by
 * deserializeData unchanged, and getType must name the value's boxed class. The Boolean and
 * Integer tests pin down how text other than the canonical form is read.
 */
package io.loop.fusion.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FusionSerializableTest {

    /**
     * For an autoboxed argument, value.getClass() gives the wrapper class; for example, -17 gives
     * java.lang.Integer, and getType must return that name.
     */
    private static <T> void assertRoundTrip(FusionSerializable<T> serializable, T value) {
        assertEquals(value, serializable.deserializeData(serializable.serializeData(value)));
        assertEquals(value.getClass().getName(), serializable.getType());
    }

    @Test
    public void builtInSerializersRoundTripAndNameTheirType() {
        assertRoundTrip(new FusionSerializable.String(), "Küche 1");
        assertRoundTrip(new FusionSerializable.Integer(), -17);
        assertRoundTrip(new FusionSerializable.Long(), Long.MAX_VALUE);
        assertRoundTrip(new FusionSerializable.Double(), 1.5);
        assertRoundTrip(new FusionSerializable.Boolean(), true);
        // Double writes plain decimal text, so 1.5 becomes the bytes "1.5".
        assertEquals("1.5", new String(new FusionSerializable.Double().serializeData(1.5)));
    }

    @Test
    public void booleanReadsOnlyTrueAsTrue() {
        FusionSerializable.Boolean serializable = new FusionSerializable.Boolean();
        // "TRUE" in upper case still reads as true, while "yes" and empty input read as false.
        assertTrue(serializable.deserializeData("TRUE".getBytes()));
        assertFalse(serializable.deserializeData("yes".getBytes()));
        assertFalse(serializable.deserializeData(new byte[0]));
    }

    @Test(expected = NumberFormatException.class)
    public void integerRejectsLongValuesBeyondItsRange() {
        // 2147483648 is one more than Integer.MAX_VALUE, so reading the Long serializer's output
        // as an Integer must throw rather than wrap.
        byte[] written = new FusionSerializable.Long().serializeData(2147483648L);
        new FusionSerializable.Integer().deserializeData(written);
    }
}
