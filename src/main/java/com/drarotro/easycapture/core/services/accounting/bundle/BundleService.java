/*
 * Manages bundles of accounting entries through AccountEntryBundleDAO and AccountEntryDAO, and
 * logs deletions and export results through LogService with localised messages. getCurrentBundle
 * finds or creates the WAITING bundle of a buyer, financial period and ledger and moves the
 * unbundled entries into it; exportBundle renders a bundle with an export template;
 * exportBundleSuccess or exportBundleFailed then record the outcome. A bundle holds its entries
 * and each entry holds its bundle id, so the methods that change membership write both sides.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.accounting.export.ExportAccountingServiceMustache;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Gathers the entries in bundles, exports them and follows the result of the export.
 */
public class BundleService {

    private final AccountEntryBundleDAO bundleDAO;
    private final AccountEntryDAO accountEntryDAO;
    private final AccountingExportService exportService;
    private final ExportAccountingServiceMustache exportMustache;
    private final LogService logService;
    private final MessagesI18n messagesI18n;

    @Inject
    public BundleService(final AccountEntryBundleDAO pBundleDAO, final AccountEntryDAO pAccountEntryDAO,
                         final AccountingExportService pExportService, final ExportAccountingServiceMustache pExportMustache,
                         final LogService pLogService, final MessagesI18n pMessagesI18n) {
        this.bundleDAO = pBundleDAO;
        this.accountEntryDAO = pAccountEntryDAO;
        this.exportService = pExportService;
        this.exportMustache = pExportMustache;
        this.logService = pLogService;
        this.messagesI18n = pMessagesI18n;
    }

    /**
     * Takes the entries out of their bundles and deletes them. Exported entries are kept: when one
     * is given, nothing is deleted and an OBException tells so.
     */
    public void deleteAccountEntries(final Iterable<AccountEntry> pEntries, final User pUser) throws OBException {
        // The first loop only checks: one exported entry among ten stops the call before any of
        // the ten is touched.
        final ArrayList<AccountEntry> entries = new ArrayList<>();
        for (AccountEntry entry : pEntries) {
            if (entry.isExport()) {
                throw new OBException("Account entry " + entry.getId() + " is exported and can not be deleted");
            }
            entries.add(entry);
        }
        // Per entry, the bundle is updated before the entry is deleted, then a log is sent under
        // the entry's id.
        for (AccountEntry entry : entries) {
            final AccountEntryBundle bundle = bundleDAO.getByID(entry.getBundleID());
            // An entry whose bundle id finds no bundle is still deleted.
            if (bundle != null) {
                bundle.removeAccountEntry(entry.getId());
                bundleDAO.save(bundle);
            }
            accountEntryDAO.delete(entry.getId());
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.delete.accountentry"), Log.ACTION.DELETE,
                    Log.TOPIC.ACCOUNT_ENTRY, entry.getId(), pUser.getLogin()));
        }
    }

    public Iterable<AccountEntryBundle> getBundles(final String pBuyerID, final AccountEntryBundle.STATE pState, final int pLimit,
                                                   final int pPage) {
        return bundleDAO.getBundles(pBuyerID, pState, pLimit, pPage);
    }

    /**
     * The WAITING bundle of the context, created when needed, after it took the context's entries
     * that no bundle holds yet.
     */
    public AccountEntryBundle getCurrentBundle(final String pBuyerID, final FinancialPeriod pFinancialPeriod, final Ledger pLedger) {
        AccountEntryBundle bundle = bundleDAO.getGoodBundleForAccountEntry(pBuyerID, pFinancialPeriod, pLedger, null);
        if (bundle == null) {
            bundle = new AccountEntryBundle(null, pBuyerID, null, new Date(), AccountEntryBundle.STATE.WAITING, new ArrayList<>(),
                    null, pFinancialPeriod, false, pLedger);
            // Saved before the loop, which copies bundle.getId() into each entry.
            bundleDAO.save(bundle);
        }
        // The entry is saved with its bundle id here; the bundle is saved once after the loop.
        for (AccountEntry entry : accountEntryDAO.getUnbundledEntries(pBuyerID, pFinancialPeriod, pLedger)) {
            bundle.removeByDocumentBean(entry.getDocumentBeanId());
            bundle.addAccountEntry(entry);
            entry.setBundleID(bundle.getId());
            accountEntryDAO.save(entry);
        }
        // Runs even when no entry was added, so a new bundle is saved twice.
        bundleDAO.save(bundle);
        return bundle;
    }

    /**
     * The file the export template (the default one when no id is given) makes of the bundle's
     * entries, or null when the bundle or the template does not exist.
     */
    public String exportBundle(final String pBundleID, final String pExportTemplateID) {
        final AccountEntryBundle bundle = bundleDAO.getByID(pBundleID);
        // A null or empty id picks the default: exportBundle("b1", "") uses
        // exportService.getDefault().
        final AccountingExportTemplate template = pExportTemplateID == null || pExportTemplateID.isEmpty()
                ? exportService.getDefault() : exportService.getById(pExportTemplateID);
        // A missing bundle or template gives null rather than an exception.
        if (bundle == null || template == null) {
            return null;
        }
        return exportMustache.export(bundle, template);
    }

    /**
     * The bundle and its entries are exported; false when the bundle does not exist.
     */
    public boolean exportBundleSuccess(final String pBundleID, final User pUser) {
        final AccountEntryBundle bundle = bundleDAO.getByID(pBundleID);
        if (bundle == null) {
            return false;
        }
        // Success sets EXPORTED and the export time and clears the failure flag that
        // exportBundleFailed may have set.
        bundle.setState(AccountEntryBundle.STATE.EXPORTED);
        bundle.setExportDate(new Date());
        bundle.setExportFailed(false);
        // Entries are marked on both sides: those held in the bundle through the save below, the
        // stored ones through setExportedByBundle.
        bundle.getAccountEntries().forEach(entry -> entry.setExport(true));
        bundleDAO.save(bundle);
        accountEntryDAO.setExportedByBundle(pBundleID);
        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.export.bundle.success"), Log.ACTION.UPDATE,
                Log.TOPIC.ACCOUNT_BUNDLE, pBundleID, pUser.getLogin()));
        return true;
    }

    /**
     * The bundle stays WAITING, marked as failed; false when it does not exist.
     */
    public boolean exportBundleFailed(final String pBundleID, final User pUser) {
        final AccountEntryBundle bundle = bundleDAO.getByID(pBundleID);
        if (bundle == null) {
            return false;
        }
        // Only the failure flag changes; exportBundle does not check it, so the bundle can still
        // be exported.
        bundle.setExportFailed(true);
        bundleDAO.save(bundle);
        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.export.bundle.failed"), Log.ACTION.UPDATE,
                Log.TOPIC.ACCOUNT_BUNDLE, pBundleID, pUser.getLogin()));
        return true;
    }

    /**
     * Deletes the bundle; its entries are no longer bundled.
     */
    public void deleteBundle(final String pBundleID, final User pUser) {
        bundleDAO.delete(pBundleID);
        // The entries are kept; only their link to the deleted bundle is removed.
        accountEntryDAO.removeBundleID(pBundleID);
        logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.delete.bundle"), Log.ACTION.DELETE,
                Log.TOPIC.ACCOUNT_BUNDLE, pBundleID, pUser.getLogin()));
    }
}
