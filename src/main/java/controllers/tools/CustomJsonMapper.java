/*
 * Builds a Jackson ObjectMapper with custom serializers for Value, User, Group, PlayInvoiceDoc and
 * ObjectId, each in its own SimpleModule, and installs it as Play's global JSON mapper. Nothing
 * happens until an instance is constructed. From then on, every Json.toJson call in the
 * application uses these serializers, including the error bodies in CheckAction.
 */
package controllers.tools;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.User;

import models.invoice.PlayInvoiceDoc;

import org.bson.types.ObjectId;

import play.libs.Json;

public class CustomJsonMapper
{
    protected CustomJsonMapper()
    {
        final ObjectMapper mapper = new ObjectMapper();

        final SimpleModule moduleValue = new SimpleModule("ValueEsaycaptureWebServiceSerializer", Version.unknownVersion());
        moduleValue.addSerializer(new ValueJacksonSerializer(Value.class));
        mapper.registerModule(moduleValue);

        final SimpleModule moduleUser = new SimpleModule("UserEsaycaptureWebServiceSerializer", Version.unknownVersion());
        moduleUser.addSerializer(new UserJacksonSerializer(User.class));
        mapper.registerModule(moduleUser);

        final SimpleModule moduleGroup = new SimpleModule("GroupEsaycaptureWebServiceSerializer", Version.unknownVersion());
        moduleGroup.addSerializer(new GroupJacksonSerializer(Group.class));
        mapper.registerModule(moduleGroup);

        final SimpleModule modulePlayInvoiceDoc = new SimpleModule("modulePlayInvoiceDocEsaycaptureWebServiceSerializer", Version.unknownVersion());
        modulePlayInvoiceDoc.addSerializer(new PlayInvoiceDocJacksonSerializer(PlayInvoiceDoc.class));
        mapper.registerModule(modulePlayInvoiceDoc);

        final SimpleModule moduleObjectIDSerializer = new SimpleModule("moduleObjectIDEsaycaptureWebServiceSerializer", Version.unknownVersion());
        moduleObjectIDSerializer.addSerializer(new ObjectIDSerializer(ObjectId.class));
        mapper.registerModule(moduleObjectIDSerializer);

        // Json.setObjectMapper replaces process-wide state, so every module is registered before
        // this line; constructing the class again swaps in a new, equally configured mapper.
        Json.setObjectMapper(mapper);
    }
}
