/*
 * Jackson serializer that writes a Group as a JSON object holding only its name and its rights.
 */
package controllers.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.drarotro.easycapture.core.model.users.Group;

import java.io.IOException;

/**
 * Writes a Group for the web services: its name and page rights.
 */
public class GroupJacksonSerializer extends StdSerializer<Group>
{

    public GroupJacksonSerializer(final Class<Group> type)
    {
        super(type);
    }

    @Override
    public void serialize(final Group value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException
    {
        // Any other Group field stays out of the JSON; a null name is written as JSON null, and
        // rights go through the generator's codec.
        jgen.writeStartObject();
        jgen.writeStringField("name", value.getName());
        jgen.writeObjectField("rights", value.getRights());
        jgen.writeEndObject();
    }

}
