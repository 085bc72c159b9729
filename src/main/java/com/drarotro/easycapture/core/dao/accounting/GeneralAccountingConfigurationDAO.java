package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;

/**
 * The accounting configuration, and the ledgers and financial periods of the buyers.
 */
public interface GeneralAccountingConfigurationDAO {

    /**
     * The stored configuration, or null.
     */
    GeneralAccountingConfiguration getConfig();

    void save(GeneralAccountingConfiguration pConfiguration);

    Iterable<Ledger> getLedgers(String pBuyerID);

    void saveLedger(Ledger pLedger);

    Iterable<FinancialPeriod> getFinancialPeriods(String pBuyerID);

    void saveFinancialPeriod(FinancialPeriod pFinancialPeriod);
}
