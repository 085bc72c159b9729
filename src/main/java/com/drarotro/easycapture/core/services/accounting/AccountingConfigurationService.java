/*
 * Every method but getDefaultConfig passes straight to GeneralAccountingConfigurationDAO, which
 * holds the general configuration as well as each buyer's ledgers and financial periods.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.dao.accounting.GeneralAccountingConfigurationDAO;
import com.google.inject.Inject;

/**
 * The accounting configuration, and the ledgers and financial periods of the buyers.
 */
public class AccountingConfigurationService {

    private final GeneralAccountingConfigurationDAO configurationDAO;

    @Inject
    public AccountingConfigurationService(final GeneralAccountingConfigurationDAO pConfigurationDAO) {
        this.configurationDAO = pConfigurationDAO;
    }

    public GeneralAccountingConfiguration getConfig() {
        return configurationDAO.getConfig();
    }

    public GeneralAccountingConfiguration getDefaultConfig() {
        // A new object on each call, built from a day/month/year date pattern and a comma; nothing
        // is read from or written to the DAO.
        return new GeneralAccountingConfiguration("dd/MM/yyyy", ",");
    }

    /**
     * Saved as given; the service adds no check.
     */
    public void save(final GeneralAccountingConfiguration pConfiguration) {
        configurationDAO.save(pConfiguration);
    }

    public Iterable<Ledger> getLedgers(final String pBuyerID) {
        return configurationDAO.getLedgers(pBuyerID);
    }

    public void saveLedger(final Ledger pLedger) {
        configurationDAO.saveLedger(pLedger);
    }

    public Iterable<FinancialPeriod> getFinancialPeriods(final String pBuyerID) {
        return configurationDAO.getFinancialPeriods(pBuyerID);
    }

    public void saveFinancialPeriod(final FinancialPeriod pFinancialPeriod) {
        configurationDAO.saveFinancialPeriod(pFinancialPeriod);
    }
}
