package io.loop.fusion.api;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An interface definition for all FusionModule to get serialized data which represents a FusionState, FusionEvent or FusionAction.
 * One of the most common transformers is a String based transformer. The Fusion API hands the values of any module as
 * byte array which then might be deserialized to the representable value.
 *
 * @see io.loop.fusion.api.FusionState
 * @see io.loop.fusion.api.FusionEvent
 * @see io.loop.fusion.api.FusionAction
 */
public interface FusionSerializable<T> {

    /**
     * The type will be used for identification to tie it to other module parts like the editor for condition creation.
     *
     * @return a string for type identification.
     */
    @Type
    java.lang.String getType();

    /**
     * Serializes the value (state, event or action) to a byte array.
     *
     * @return A serialized byte array
     */
    byte[] serializeData(T data);

    /**
     * Deserializes the value (state, event or action) from the given byte array.
     *
     * @return A deserialized representation of the byte data
     */
    T deserializeData(byte[] bytes);

    /**
     * Blueprint definition for all built-in {@link #getType()} return values
     */
    @StringDef({Type.TYPE_STRING, Type.TYPE_LONG, Type.TYPE_INTEGER, Type.TYPE_BOOLEAN, Type.TYPE_DOUBLE})
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
        // Not listed in the @StringDef set above, so it is outside the values getType() is
        // annotated to return.
        java.lang.String TYPE_UNDEFINED = "undefined";
        // The built-in type strings are the fully qualified names of the matching Java classes.
        java.lang.String TYPE_STRING = "java.lang.String";
        java.lang.String TYPE_LONG = "java.lang.Long";
        java.lang.String TYPE_INTEGER = "java.lang.Integer";
        java.lang.String TYPE_BOOLEAN = "java.lang.Boolean";
        java.lang.String TYPE_DOUBLE = "java.lang.Double";
    }

    /**
     * The built-in number and boolean serializers store decimal text through the String
     * serializer. For example, 1.5 becomes the bytes of "1.5". Null data throws
     * NullPointerException on unboxing.
     */
    class Double implements FusionSerializable<java.lang.Double> {
        private FusionSerializable<java.lang.String> mStringFusionSerializable = new String();

        @Override
        public java.lang.String getType() {
            return Type.TYPE_DOUBLE;
        }

        @Override
        public byte[] serializeData(java.lang.Double data) {
            return mStringFusionSerializable.serializeData(java.lang.Double.toString(data));
        }

        @Override
        public java.lang.Double deserializeData(byte[] bytes) {
            // Bytes that do not form a number throw NumberFormatException on the binder thread.
            return java.lang.Double.parseDouble(mStringFusionSerializable.deserializeData(bytes));
        }
    }

    class Boolean implements FusionSerializable<java.lang.Boolean> {
        private FusionSerializable<java.lang.String> mStringFusionSerializable = new String();

        @Override
        public java.lang.String getType() {
            return Type.TYPE_BOOLEAN;
        }

        @Override
        public byte[] serializeData(java.lang.Boolean data) {
            return mStringFusionSerializable.serializeData(java.lang.Boolean.toString(data));
        }

        @Override
        public java.lang.Boolean deserializeData(byte[] bytes) {
            // Only "true", ignoring case, gives true. Any other text, including empty, gives false
            // instead of throwing.
            return java.lang.Boolean.parseBoolean(mStringFusionSerializable.deserializeData(bytes));
        }
    }

    class Integer implements FusionSerializable<java.lang.Integer> {
        private FusionSerializable<java.lang.String> mStringFusionSerializable = new String();

        @Override
        public java.lang.String getType() {
            return Type.TYPE_INTEGER;
        }

        @Override
        public byte[] serializeData(java.lang.Integer data) {
            return mStringFusionSerializable.serializeData(java.lang.Integer.toString(data));
        }

        @Override
        public java.lang.Integer deserializeData(byte[] bytes) {
            // Out-of-range text such as "2147483648" throws NumberFormatException. A value written
            // by Long cannot always be read back here.
            return java.lang.Integer.parseInt(mStringFusionSerializable.deserializeData(bytes));
        }
    }

    class Long implements FusionSerializable<java.lang.Long> {
        private FusionSerializable<java.lang.String> mStringFusionSerializable = new String();

        @Override
        public java.lang.String getType() {
            return Type.TYPE_LONG;
        }

        @Override
        public byte[] serializeData(java.lang.Long data) {
            return mStringFusionSerializable.serializeData(java.lang.Long.toString(data));
        }

        @Override
        public java.lang.Long deserializeData(byte[] bytes) {
            return java.lang.Long.parseLong(mStringFusionSerializable.deserializeData(bytes));
        }
    }

    /**
     * This nested String shadows java.lang.String inside the interface, which is why the interface
     * spells out java.lang.String everywhere.
     */
    class String implements FusionSerializable<java.lang.String> {
        @Override
        public java.lang.String getType() {
            return Type.TYPE_STRING;
        }

        @Override
        public byte[] serializeData(java.lang.String string) {
            // Uses the platform default charset, UTF-8 on Android, so both processes must share it
            // for text to round-trip.
            return string.getBytes();
        }

        @Override
        public java.lang.String deserializeData(byte[] bytes) {
            return new java.lang.String(bytes);
        }
    }
}
