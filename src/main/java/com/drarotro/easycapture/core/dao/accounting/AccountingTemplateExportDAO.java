/*
 * Stores accounting export templates: all of them, those of one type, one by id and the single
 * default, plus saving and deleting.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;

public interface AccountingTemplateExportDAO {

    Iterable<AccountingExportTemplate> getAll();

    Iterable<AccountingExportTemplate> getByType(String pType);

    AccountingExportTemplate getDefault();

    AccountingExportTemplate getById(String pId);

    void save(AccountingExportTemplate pTemplate);

    void delete(String pId);
}
