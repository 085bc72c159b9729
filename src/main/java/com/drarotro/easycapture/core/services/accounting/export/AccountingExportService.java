/*
 * Delegates reading, saving and deleting of accounting export templates to the DAO. It adds two
 * rules of its own: save stamps the saving user's login as the template's author, and
 * changeDefault clears the default flag on every other stored template before it flags the chosen
 * one. Lookups pass the DAO's answers through unchanged.
 */
package com.drarotro.easycapture.core.services.accounting.export;

import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.model.users.User;
import com.google.inject.Inject;

/**
 * The export templates; one of them is the default.
 */
public class AccountingExportService {

    private final AccountingTemplateExportDAO templateExportDAO;

    @Inject
    public AccountingExportService(final AccountingTemplateExportDAO pTemplateExportDAO) {
        this.templateExportDAO = pTemplateExportDAO;
    }

    public Iterable<AccountingExportTemplate> getAll() {
        return templateExportDAO.getAll();
    }

    public Iterable<AccountingExportTemplate> getByType(final String pType) {
        return templateExportDAO.getByType(pType);
    }

    public AccountingExportTemplate getById(final String pId) {
        return templateExportDAO.getById(pId);
    }

    public AccountingExportTemplate getDefault() {
        return templateExportDAO.getDefault();
    }

    /**
     * Stores the template with the login of the user who saved it.
     */
    public void save(final AccountingExportTemplate pTemplate, final User pUser) {
        // The author is overwritten on each save through this method, so it holds the login of the
        // last user who saved here; changeDefault also saves the chosen template through this
        // method.
        pTemplate.setAuthor(pUser.getLogin());
        templateExportDAO.save(pTemplate);
    }

    public void delete(final String pId) {
        templateExportDAO.delete(pId);
    }

    /**
     * Makes the template the only default; false when it does not exist.
     */
    public boolean changeDefault(final String pId, final User pUser) {
        // The lookup comes first, so an unknown id returns false before any other template loses
        // its default flag.
        final AccountingExportTemplate template = templateExportDAO.getById(pId);
        if (template == null) {
            return false;
        }
        // The templates that lose the flag are saved through the DAO directly, so their author
        // stays unchanged; only the newly chosen template gets the user's login.
        for (AccountingExportTemplate other : templateExportDAO.getAll()) {
            if (other.isDefaultTemplate() && !other.getId().equals(pId)) {
                other.setDefaultTemplate(false);
                templateExportDAO.save(other);
            }
        }
        template.setDefaultTemplate(true);
        save(template, pUser);
        return true;
    }
}
