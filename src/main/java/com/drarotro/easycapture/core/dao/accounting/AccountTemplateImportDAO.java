/*
 * Stores account import templates: all of them, those of one type, the defaults, one by id, plus
 * saving and deleting.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImport;

public interface AccountTemplateImportDAO {

    Iterable<AccountsTemplateImport> getAll();

    Iterable<AccountsTemplateImport> getByType(String pType);

    Iterable<AccountsTemplateImport> getDefaults();

    AccountsTemplateImport getById(String pId);

    void save(AccountsTemplateImport pTemplate);

    void delete(String pId);
}
