package com.drarotro.easycapture.core.dao.licence;

import com.drarotro.easycapture.core.model.licence.LicencesInfo;

public interface LicencesInfoDAO {

    /**
     * @return the stored licence, or null when none was entered
     */
    LicencesInfo getLicencesInfo();

    void save(LicencesInfo pLicencesInfo);

    /**
     * Takes one document off the stored licence's count, in one atomic update.
     *
     * @return false when the count was already 0 or no licence is stored
     */
    boolean decreaseNbDoc();
}
