/*
 * Jackson serializer for User that writes login, system flag, groups and rights; groups and rights
 * are handed to the generator's codec, so each Group uses whatever serializer the mapper has for
 * it.
 */
package controllers.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.drarotro.easycapture.core.model.users.User;

import java.io.IOException;

/**
 * Writes a User for the web services, leaving its password out.
 */
public class UserJacksonSerializer extends StdSerializer<User>
{

    public UserJacksonSerializer(final Class<User> type)
    {
        super(type);
    }

    @Override
    public void serialize(final User value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException
    {
        // Fields are listed explicitly, so a field added to User stays out of the JSON until it is
        // written here.
        jgen.writeStartObject();
        jgen.writeStringField("login", value.getLogin());
        jgen.writeBooleanField("system", value.isSystem());
        jgen.writeObjectField("groups", value.getGroups());
        jgen.writeObjectField("rights", value.getRights());
        jgen.writeEndObject();
    }

}
