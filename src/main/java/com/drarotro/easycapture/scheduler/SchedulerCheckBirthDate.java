package com.drarotro.easycapture.scheduler;

import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.licence.LicenceService;

import java.time.MonthDay;
import java.time.ZoneId;

import play.Logger;

/**
 * Daily job: on the birth date of a valid licence (same day and month), its document count is
 * reset to what the licence allows and the watchers are told with "MAX_NB_DOCUMET_RESET".
 */
public class SchedulerCheckBirthDate implements Runnable {

    @Override
    public void run() {
        // Akka stops a repeated schedule whose Runnable throws, so nothing may escape.
        try {
            if (SharedVariables.getInstance().getMongodbStatus() != MongoDBStatus.CONNECTED) {
                return;
            }
            LicencesInfoDAO licencesInfoDAO = new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase());
            LicencesInfo licencesInfo = licencesInfoDAO.getLicencesInfo();
            LicenceService.Terms terms = LicencesInfoDAOUtil.verify(licencesInfo);
            if (terms != null && MonthDay.from(terms.getBirthDate().toInstant().atZone(ZoneId.systemDefault())).equals(MonthDay.now())) {
                licencesInfo.setNbDoc(terms.getMaxDocuments());
                licencesInfoDAO.save(licencesInfo);
                Logger.info("Licence document count reset to " + terms.getMaxDocuments());
                SharedVariables.getInstance().notifyObserversByUs("MAX_NB_DOCUMET_RESET");
            }
        } catch (Exception e) {
            Logger.error("Can not check licence birth date", e);
        }
    }
}
