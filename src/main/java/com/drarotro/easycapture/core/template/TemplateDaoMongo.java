/*
 * Stores the generic templates in a Mongo collection through Jongo, mapping the documents to
 * Template, with ids as the hex strings of ObjectIds.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.google.common.collect.Lists;
import com.mongodb.MongoException;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class TemplateDaoMongo implements TemplateDao {

    protected final MongoCollection templates;

    @Inject
    public TemplateDaoMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this(pDatabase, "TEMPLATES_COLLECTION");
    }

    /**
     * Templates kept in another collection.
     */
    protected TemplateDaoMongo(final AppMongoDatabase pDatabase, final String pCollectionName) {
        this.templates = pDatabase.get(pCollectionName);
    }

    @Override
    public Template getById(final String pId) {
        // Checking the hex form first turns a malformed id into null instead of the
        // IllegalArgumentException the ObjectId constructor would raise.
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return templates.findOne(new ObjectId(pId)).as(Template.class);
    }

    @Override
    public Template getFirstByDocumentType(final DocumentType pDocumentType) {
        // The type is matched by its enum name, and sorting on _id ascending with limit 1 returns
        // the earliest created, as an ObjectId starts with its creation time.
        final Iterator<Template> found = templates.find("{documentType: #}", pDocumentType.name()).sort("{_id: 1}").limit(1)
                .as(Template.class).iterator();
        return found.hasNext() ? found.next() : null;
    }

    @Override
    public List<Template> getAll() {
        return Lists.newArrayList(templates.find().sort("{_id: 1}").as(Template.class).iterator());
    }

    @Override
    public void save(final Template pTemplate) {
        try {
            // Jongo's save inserts when the id is new and replaces the document otherwise; Mongo
            // failures come out as DaoDatabaseException.
            templates.save(pTemplate);
        } catch (MongoException e) {
            throw new DaoDatabaseException("Can't save template " + pTemplate.getId(), e);
        }
    }

    @Override
    public void delete(final String pId) {
        if (pId != null && ObjectId.isValid(pId)) {
            templates.remove(new ObjectId(pId));
        }
    }
}
