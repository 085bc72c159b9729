/*
 * Empties the accounting import and export templates, then calls OBGlobal's private initDatabase
 * by reflection, first with the injected AppService and then with one forced to ACCOUNTING mode.
 * It checks that the default templates are seeded only in ACCOUNTING mode, exactly once over two
 * runs, and that the accounting configuration id is unchanged. The injected field is swapped and
 * restored in finally, so other tests on the shared application keep the original service.
 */
package com.drarotro.easycapture;

import static org.junit.Assert.assertEquals;

import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.export.AccountsTemplateExportDefault;
import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImportDefault;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

import testutil.TestApp;

/**
 * Start-up seeding in ACCOUNTING mode: OBGlobal's database initialisation, run on the started application with the
 * application mode it would read in ACCOUNTING mode.
 */
public class OBGlobalAccountingTest {

    @Test
    public void accountingModeSeedsTheTemplatesOnce() throws Exception {
        AccountingImportService imports = TestApp.inject(AccountingImportService.class);
        AccountingExportService exports = TestApp.inject(AccountingExportService.class);
        // Starting from no templates means the counts below measure only what initDatabase adds.
        imports.getAll().forEach(template -> imports.delete(template.getId()));
        exports.getAll().forEach(template -> exports.delete(template.getId()));
        // Kept so the test can check that seeding leaves the existing configuration in place
        // rather than replacing it.
        String configuration = TestApp.inject(AccountingConfigurationService.class).getConfig().getId();

        OBGlobal global = TestApp.inject(OBGlobal.class);
        // The private field and method are reached by reflection; renaming either in OBGlobal
        // makes the test fail with NoSuchFieldException or NoSuchMethodException.
        Field mode = OBGlobal.class.getDeclaredField("injectAppService");
        mode.setAccessible(true);
        Object capture = mode.get(global);
        Method initDatabase = OBGlobal.class.getDeclaredMethod("initDatabase");
        initDatabase.setAccessible(true);
        initDatabase.invoke(global);
        // Under the test application's own mode, nothing is seeded.
        assertEquals(0, Lists.newArrayList(imports.getAll()).size());

        // The anonymous subclass only overrides getApplicationMode and is built with the injected
        // Configuration.
        mode.set(global, new AppService(TestApp.inject(Configuration.class)) {
            @Override
            public String getApplicationMode() {
                return "ACCOUNTING";
            }
        });
        try {
            // It runs twice, yet the counts below equal the default lists, so the second run must
            // add no duplicates.
            initDatabase.invoke(global);
            initDatabase.invoke(global);
        } finally {
            mode.set(global, capture);
        }
        List<AccountsTemplateImport> seededImports = Lists.newArrayList(imports.getAll());
        assertEquals(AccountsTemplateImportDefault.getDefaultImportTemplates().size(), seededImports.size());
        // Seeded templates carry CAPTURE_SYSTEM as their author.
        assertEquals("CAPTURE_SYSTEM", seededImports.get(0).getAuthor());
        List<AccountingExportTemplate> seededExports = Lists.newArrayList(exports.getAll());
        assertEquals(AccountsTemplateExportDefault.getDefaultExportTemplates().size(), seededExports.size());
        assertEquals("CAPTURE_SYSTEM", exports.getDefault().getAuthor());
        assertEquals(configuration, TestApp.inject(AccountingConfigurationService.class).getConfig().getId());
    }
}
