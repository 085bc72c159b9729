package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.template.Template;
import com.google.common.collect.Lists;
import com.mongodb.MongoException;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class AssociatedTemplateDAOMongoImpl implements AssociatedTemplateDAO {

    private final MongoCollection templates;

    @Inject
    public AssociatedTemplateDAOMongoImpl(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.templates = pDatabase.get("ASSOCIATED_TEMPLATES_COLLECTION");
    }

    @Override
    public Template getById(final String pId) {
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return templates.findOne(new ObjectId(pId)).as(Template.class);
    }

    @Override
    public Template getByThirdPart(final String pThirdPartId, final String pParentId) {
        return templates.findOne("{thirdPartIDs: #, parentID: #}", pThirdPartId, pParentId).as(Template.class);
    }

    @Override
    public List<Template> getByParent(final String pParentId) {
        return Lists.newArrayList(templates.find("{parentID: #}", pParentId).as(Template.class).iterator());
    }

    @Override
    public void save(final Template pTemplate) {
        try {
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
