package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.core.model.general.AppInformation;

/**
 * Storage of the single AppInformation.
 */
public interface AppInformationDAO {

    /**
     * The stored AppInformation, or a new default one when none is stored.
     */
    AppInformation getAppInformation();

    void save(AppInformation appInformation);
}
