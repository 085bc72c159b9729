package com.drarotro.easycapture.core.dao.corporate;

import com.drarotro.easycapture.core.model.part.Buyer;

import java.util.List;

/**
 * Storage of the buyers.
 */
public interface BuyerDAO {

    /**
     * @return the buyer, or null when the id is null or unknown
     */
    Buyer getBuyerById(String pId);

    List<Buyer> getAll();

    /**
     * @return the buyers that allow their third parts to be shared
     */
    List<Buyer> getShareableBuyers();

    /**
     * Inserts the buyer when it has no id, which it then gets, else updates it.
     */
    void save(Buyer pBuyer);

    void remove(Buyer pBuyer);
}
