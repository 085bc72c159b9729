/*
 * Writes a PlayInvoiceDoc as one flat JSON object in a fixed key order, mixing fields from its
 * wrapped bean with fields held on the document itself. Scalars are written directly and enums by
 * name. Other values go through writeObjectField, which hands them to the generator's codec. When
 * this runs inside the mapper built by CustomJsonMapper, nested User, Value or ObjectId values
 * therefore get their custom serializers.
 */
package controllers.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import models.invoice.PlayInvoiceDoc;

public class PlayInvoiceDocJacksonSerializer extends StdSerializer<PlayInvoiceDoc>
{

    public PlayInvoiceDocJacksonSerializer(final Class<PlayInvoiceDoc> type)
    {
        super(type);
    }

    @Override
    public void serialize(final PlayInvoiceDoc value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException
    {
        if (value == null)
        {
            // A null document becomes JSON null rather than an empty object.
            jgen.writeNull();
        }

        else
        {

            jgen.writeStartObject();
            jgen.writeStringField("Id", value.getBean().getId());
            jgen.writeBooleanField("isDuplicated", value.getIsDuplicated());
            jgen.writeObjectField("duplicatedId", value.getDuplicatedId());

            jgen.writeNumberField("nbPage", value.getBean().getNbPage());
            jgen.writeNumberField("pageOffset", value.getBean().getPageOffset());
            jgen.writeNumberField("documentNumber", value.getBean().getDocumentNumber());

            jgen.writeStringField("filename", value.getBean().getFilename());

            // name() needs a non-null state; a bean without one throws NullPointerException, which
            // aborts serialization of the whole document.
            jgen.writeStringField("state", value.getBean().getState().name());

            jgen.writeStringField("type", value.getBean().getDocumentType().name());

            jgen.writeStringField("userEditing", value.getBean().getUserEditingID());

            jgen.writeObjectField("creation", value.getBean().getCreation());

            jgen.writeObjectField("lastStageDone", value.getBean().getLastStageDone());

            jgen.writeObjectField("flatDocumentIndexes", value.getFlatDocumentIndexes());

            jgen.writeObjectField("buyer", value.getBuyer());
            jgen.writeObjectField("thirdPart", value.getThirdPart());
            jgen.writeObjectField("detectedThirdPart", value.getDetectedThirdPart());
            jgen.writeObjectField("sharedThirdPart", value.getSharedThirdPart());

            jgen.writeObjectField("template", value.getTemplate());
            jgen.writeStringField("templateID", value.getTemplateID());

            // The key differs from the getter: the document size is written under
            // documentRectangle.
            jgen.writeObjectField("documentRectangle", value.getDocumentSize());
            jgen.writeObjectField("documentPagesRectangle", value.getDocumentPagesRectangles());
            jgen.writeObjectField("isSendSuccess", value.isSendSuccess());

            jgen.writeStringField("idDMS", value.getIdDMS());

            jgen.writeObjectField("accountEntry", value.getAccountEntry());

            // Holds the same value as the "type" key above, written a second time under this key.
            jgen.writeStringField("documentType", value.getBean().getDocumentType().name());

            jgen.writeEndObject();

        }
    }

}
