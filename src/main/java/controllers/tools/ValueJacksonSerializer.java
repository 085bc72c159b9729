/*
 * Jackson serializer that writes a Value as one JSON object with its page number, its value and
 * its marker.
 */
package controllers.tools;

import com.drarotro.easycapture.core.model.docData.Value;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a candidate value as {numPage, value, marker}.
 */
public class ValueJacksonSerializer extends StdSerializer<Value>
{

    public ValueJacksonSerializer(final Class<Value> type)
    {
        super(type);
    }

    @Override
    public void serialize(final Value value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException
    {
        jgen.writeStartObject();
        // The page is written as a number; value and marker go through the codec, so they can be
        // any type the mapper can write, and null becomes JSON null.
        jgen.writeNumberField("numPage", value.getNumPage());
        jgen.writeObjectField("value", value.getValue());
        jgen.writeObjectField("marker", value.getMarker());
        jgen.writeEndObject();
    }
}
