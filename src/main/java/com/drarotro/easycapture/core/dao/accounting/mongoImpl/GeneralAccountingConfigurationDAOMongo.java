/*
 * Keeps the general accounting configuration, the ledgers and the financial periods in three Mongo
 * collections through Jongo. The configuration collection is held to one document by clearing it
 * before each save. Ledgers and financial periods are stored per buyer and read back by buyerID,
 * the periods with the latest start date first.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.dao.accounting.GeneralAccountingConfigurationDAO;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

public class GeneralAccountingConfigurationDAOMongo implements GeneralAccountingConfigurationDAO {

    private final MongoCollection configurationCollection;
    private final MongoCollection ledgerCollection;
    private final MongoCollection financialPeriodCollection;

    @Inject
    public GeneralAccountingConfigurationDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.configurationCollection = pDatabase.get("GENERAL_ACCOUNTING_CONFIGURATION_COLLECTION");
        this.ledgerCollection = pDatabase.get("LEDGER_COLLECTION");
        this.financialPeriodCollection = pDatabase.get("FINANCIAL_PERIOD_COLLECTION");
    }

    @Override
    public GeneralAccountingConfiguration getConfig() {
        // An unfiltered findOne; since save keeps at most one document, this is that document, or
        // null when nothing has been saved yet.
        return configurationCollection.findOne().as(GeneralAccountingConfiguration.class);
    }

    /**
     * The configuration is a single document: the saved one replaces any other.
     */
    @Override
    public void save(final GeneralAccountingConfiguration pConfiguration) {
        // remove() with no query deletes every document in the collection; the save that follows
        // leaves exactly the new one.
        configurationCollection.remove();
        configurationCollection.save(pConfiguration);
    }

    @Override
    public Iterable<Ledger> getLedgers(final String pBuyerID) {
        // Only ledgers whose buyerID equals pBuyerID; a null id matches documents whose buyerID is
        // null or absent.
        return ledgerCollection.find("{buyerID: #}", pBuyerID).as(Ledger.class);
    }

    @Override
    public void saveLedger(final Ledger pLedger) {
        // Inserts a ledger without an id and replaces one with an id.
        ledgerCollection.save(pLedger);
    }

    @Override
    public Iterable<FinancialPeriod> getFinancialPeriods(final String pBuyerID) {
        // Sorted on startDate descending, so a period starting in a later year comes before one
        // starting in an earlier year.
        return financialPeriodCollection.find("{buyerID: #}", pBuyerID).sort("{startDate: -1}").as(FinancialPeriod.class);
    }

    @Override
    public void saveFinancialPeriod(final FinancialPeriod pFinancialPeriod) {
        financialPeriodCollection.save(pFinancialPeriod);
    }
}
