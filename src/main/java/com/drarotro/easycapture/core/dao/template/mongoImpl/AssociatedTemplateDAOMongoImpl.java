/*
 * Adds lookups by third part and by parent template on top of TemplateDaoMongo, which gets the
 * ASSOCIATED_TEMPLATES_COLLECTION name and provides the templates collection used here.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateDaoMongo;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The third parts' templates, stored as the generic ones (getById, save, delete) in their own collection.
 */
public class AssociatedTemplateDAOMongoImpl extends TemplateDaoMongo implements AssociatedTemplateDAO {

    @Inject
    public AssociatedTemplateDAOMongoImpl(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        super(pDatabase, "ASSOCIATED_TEMPLATES_COLLECTION");
    }

    @Override
    public Template getByThirdPart(final String pThirdPartId, final String pParentId) {
        // thirdPartIDs holds a list, and Mongo matches a single value against any element, so a
        // template shared by several third parts is found for each of them.
        return templates.findOne("{thirdPartIDs: #, parentID: #}", pThirdPartId, pParentId).as(Template.class);
    }

    @Override
    public List<Template> getByParent(final String pParentId) {
        return Lists.newArrayList(templates.find("{parentID: #}", pParentId).as(Template.class).iterator());
    }
}
