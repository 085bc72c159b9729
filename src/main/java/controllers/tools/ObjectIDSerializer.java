/*
 * Jackson serializer that turns an ObjectId into a plain JSON string of 24 hexadecimal characters
 * instead of an object of its parts.
 */
package controllers.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Writes a Mongo object id as its hexadecimal string.
 */
public class ObjectIDSerializer extends StdSerializer<ObjectId> {

    /**
     * The class passed in is the type handled, as StdSerializer requires.
     */
    public ObjectIDSerializer(final Class<ObjectId> t) {
        super(t);
    }

    @Override
    public void serialize(final ObjectId value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
        jgen.writeString(value.toHexString());
    }
}
