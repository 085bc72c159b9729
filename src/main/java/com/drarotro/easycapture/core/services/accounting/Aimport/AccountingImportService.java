/*
 * Manages the accounting import templates kept by AccountTemplateImportDAO. Most methods delegate
 * to the DAO; save stamps the author's login, and changeDefault keeps one default per type by
 * clearing the flag on the type's other templates before setting it on the chosen one.
 */
package com.drarotro.easycapture.core.services.accounting.Aimport;

import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.model.users.User;
import com.google.inject.Inject;

/**
 * The import templates; each type has one default.
 */
public class AccountingImportService {

    private final AccountTemplateImportDAO templateImportDAO;

    @Inject
    public AccountingImportService(final AccountTemplateImportDAO pTemplateImportDAO) {
        this.templateImportDAO = pTemplateImportDAO;
    }

    public Iterable<AccountsTemplateImport> getAll() {
        return templateImportDAO.getAll();
    }

    public Iterable<AccountsTemplateImport> getByType(final String pType) {
        return templateImportDAO.getByType(pType);
    }

    public AccountsTemplateImport getById(final String pId) {
        return templateImportDAO.getById(pId);
    }

    /**
     * The default template of each type.
     */
    public Iterable<AccountsTemplateImport> getDefaults() {
        return templateImportDAO.getDefaults();
    }

    /**
     * Stores the template with the login of the user who saved it.
     */
    public void save(final AccountsTemplateImport pTemplate, final User pUser) {
        // The author is overwritten on every save, so it holds the last user who saved the
        // template.
        pTemplate.setAuthor(pUser.getLogin());
        templateImportDAO.save(pTemplate);
    }

    public void delete(final String pId) {
        templateImportDAO.delete(pId);
    }

    /**
     * Makes the template the default of its type; false when it does not exist.
     */
    public boolean changeDefault(final String pId, final User pUser) {
        final AccountsTemplateImport template = templateImportDAO.getById(pId);
        if (template == null) {
            return false;
        }
        // Clears the flag on every other default of the same type; the chosen template is skipped
        // by id so it is saved only once.
        for (AccountsTemplateImport other : templateImportDAO.getByType(template.getType())) {
            if (other.isDefaultTemplate() && !other.getId().equals(pId)) {
                other.setDefaultTemplate(false);
                templateImportDAO.save(other);
            }
        }
        template.setDefaultTemplate(true);
        // Goes through save, so the user who changed the default becomes the template's author.
        save(template, pUser);
        return true;
    }
}
