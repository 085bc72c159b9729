/*
 * Supplies the two built-in chart-of-accounts layouts: semicolon as the default and comma as the
 * alternative. Both read number, label and type after one header line.
 */
package com.drarotro.easycapture.core.accounting.imports;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in import templates, stored once at start-up in ACCOUNTING mode.
 */
public final class AccountsTemplateImportDefault {

    /**
     * Type key shared by both built-in layouts.
     */
    public static final String TYPE_ACCOUNTS = "ACCOUNTS";

    private AccountsTemplateImportDefault() {
    }

    public static List<AccountsTemplateImport> getDefaultImportTemplates() {
        return Arrays.asList(
                new AccountsTemplateImport("CSV (;)", TYPE_ACCOUNTS, true, ";", 1, Arrays.asList("number", "label", "type")),
                new AccountsTemplateImport("CSV (,)", TYPE_ACCOUNTS, false, ",", 1, Arrays.asList("number", "label", "type")));
    }
}
