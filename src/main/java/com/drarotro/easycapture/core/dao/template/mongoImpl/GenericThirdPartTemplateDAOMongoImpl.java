/*
 * Stores generic third-part templates in THIRDPART_TEMPLATES_COLLECTION through Jongo and finds
 * them by id or by the kind of third part their document type belongs to; an id that is null or
 * not a valid ObjectId gives null without a query.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class GenericThirdPartTemplateDAOMongoImpl implements GenericThirdPartTemplateDAO {

    private final MongoCollection templates;

    @Inject
    public GenericThirdPartTemplateDAOMongoImpl(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.templates = pDatabase.get("THIRDPART_TEMPLATES_COLLECTION");
    }

    @Override
    public ThirdPartTemplate getById(final String pId) {
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return templates.findOne(new ObjectId(pId)).as(ThirdPartTemplate.class);
    }

    @Override
    public ThirdPartTemplate getByThirdPartType(final AThirdPart.THIRD_PART_TYPE pType) {
        // Names of every DocumentType whose part type is pType; when none has it, the list is
        // empty and $in matches nothing, so the result is null.
        final List<String> documentTypes = Arrays.stream(DocumentType.values()).filter(t -> t.getPartType() == pType)
                .map(DocumentType::name).collect(Collectors.toList());
        // With several matches, findOne returns one of them.
        return templates.findOne("{documentType: {$in: #}}", documentTypes).as(ThirdPartTemplate.class);
    }

    @Override
    public void save(final ThirdPartTemplate pTemplate) {
        templates.save(pTemplate);
    }
}
