/*
 * Supplies the list of built-in export templates: a single semicolon-separated CSV template marked
 * as default.
 */
package com.drarotro.easycapture.core.accounting.export;

import java.util.Collections;
import java.util.List;

/**
 * The built-in export templates, stored once at start-up in ACCOUNTING mode.
 */
public final class AccountsTemplateExportDefault {

    /**
     * A header row, then one row for each line of each entry. For example, two entries of three
     * lines each render 1 + 6 = 7 lines.
     */
    private static final String CSV_TEMPLATE = "date;ledger;account;label;debit;credit\n"
            + "{{#entries}}{{#lines}}{{entryDate}};{{ledgerCode}};{{account}};{{label}};{{debit}};{{credit}}\n{{/lines}}{{/entries}}";

    private AccountsTemplateExportDefault() {
    }

    public static List<AccountingExportTemplate> getDefaultExportTemplates() {
        return Collections.singletonList(new AccountingExportTemplate("CSV (;)", "CSV", true, CSV_TEMPLATE));
    }
}
