/*
 * Reads and writes account template imports in one Mongo collection through Jongo, mapping each
 * stored document to AccountsTemplateImport. Id-based calls first check that the string is a valid
 * ObjectId, so a null or malformed id makes getById return null and delete do nothing instead of
 * throwing.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class AccountTemplateImportDAOMongo implements AccountTemplateImportDAO {

    private final MongoCollection collection;

    @Inject
    public AccountTemplateImportDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.collection = pDatabase.get("ACCOUNT_TEMPLATE_IMPORT_COLLECTION");
    }

    @Override
    public Iterable<AccountsTemplateImport> getAll() {
        return collection.find().as(AccountsTemplateImport.class);
    }

    @Override
    public Iterable<AccountsTemplateImport> getByType(final String pType) {
        // The # placeholder binds pType as a query value; it is never spliced into the query text.
        return collection.find("{type: #}", pType).as(AccountsTemplateImport.class);
    }

    @Override
    public Iterable<AccountsTemplateImport> getDefaults() {
        // Every template flagged as default is returned, however many there are.
        return collection.find("{defaultTemplate: true}").as(AccountsTemplateImport.class);
    }

    @Override
    public AccountsTemplateImport getById(final String pId) {
        // Returns null both for an unusable id and for a valid id with no stored document.
        return pId != null && ObjectId.isValid(pId) ? collection.findOne(new ObjectId(pId)).as(AccountsTemplateImport.class) : null;
    }

    @Override
    public void save(final AccountsTemplateImport pTemplate) {
        // Jongo's save inserts a document without an id and replaces the one with the same id
        // otherwise.
        collection.save(pTemplate);
    }

    @Override
    public void delete(final String pId) {
        if (pId != null && ObjectId.isValid(pId)) {
            collection.remove(new ObjectId(pId));
        }
    }
}
