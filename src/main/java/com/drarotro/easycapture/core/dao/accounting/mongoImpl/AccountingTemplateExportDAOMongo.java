/*
 * Reads and writes accounting export templates in one Mongo collection through Jongo, mapping each
 * document to AccountingExportTemplate. Lookups by id accept only strings that form a valid
 * ObjectId, so null or malformed ids give null from getById and make delete a no-op.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class AccountingTemplateExportDAOMongo implements AccountingTemplateExportDAO {

    private final MongoCollection collection;

    @Inject
    public AccountingTemplateExportDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.collection = pDatabase.get("ACCOUNTING_TEMPLATE_EXPORT_COLLECTION");
    }

    @Override
    public Iterable<AccountingExportTemplate> getAll() {
        return collection.find().as(AccountingExportTemplate.class);
    }

    @Override
    public Iterable<AccountingExportTemplate> getByType(final String pType) {
        return collection.find("{type: #}", pType).as(AccountingExportTemplate.class);
    }

    @Override
    public AccountingExportTemplate getDefault() {
        // Only one default is returned; if several documents carry defaultTemplate true, the query
        // has no sort, so which one comes back is not fixed.
        return collection.findOne("{defaultTemplate: true}").as(AccountingExportTemplate.class);
    }

    @Override
    public AccountingExportTemplate getById(final String pId) {
        // Null for an invalid id and for an id that matches nothing.
        return pId != null && ObjectId.isValid(pId) ? collection.findOne(new ObjectId(pId)).as(AccountingExportTemplate.class) : null;
    }

    @Override
    public void save(final AccountingExportTemplate pTemplate) {
        // Inserts a template without an id, otherwise replaces the stored one.
        collection.save(pTemplate);
    }

    @Override
    public void delete(final String pId) {
        if (pId != null && ObjectId.isValid(pId)) {
            collection.remove(new ObjectId(pId));
        }
    }
}
