package com.drarotro.easycapture.core.dao.licence;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.licence.LicenceService;

/**
 * Licence checks shared by the web-service gate, the capture workers and the scheduler.
 */
public final class LicencesInfoDAOUtil {

    private LicencesInfoDAOUtil() {
    }

    /**
     * @return the terms of the stored licence, or null when there is none, when it was entered on
     *         another machine or when the licence service refuses its key
     */
    public static LicenceService.Terms verify(LicencesInfo pLicencesInfo) {
        String machineID = SharedVariables.getInstance().getUidcomputer();
        if (pLicencesInfo == null || pLicencesInfo.getLicence() == null || machineID == null || !machineID.equals(pLicencesInfo.getUidComputer())) {
            return null;
        }
        return LicenceService.verify(pLicencesInfo.getLicence(), machineID);
    }

    /**
     * @return false when no valid licence is stored or its document count is 0, else true
     */
    public static boolean canIncreaseNbDoc(LicencesInfoDAO pLicencesInfoDAO) {
        LicencesInfo licencesInfo = pLicencesInfoDAO.getLicencesInfo();
        return verify(licencesInfo) != null && licencesInfo.getNbDoc() > 0;
    }

    /**
     * Counts one more captured document against the licence.
     *
     * @return false when the licence had no document left
     */
    public static boolean increaseNbDoc(LicencesInfoDAO pLicencesInfoDAO) {
        return pLicencesInfoDAO.decreaseNbDoc();
    }
}
