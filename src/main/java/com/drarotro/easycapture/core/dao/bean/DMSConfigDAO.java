package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.model.output.dms.DMSConfig;

/**
 * Storage of the single DMS configuration.
 */
public interface DMSConfigDAO {

    /**
     * The stored configuration, a new object on each call, or null when none is stored.
     */
    DMSConfig getDMSConfig();

    void save(DMSConfig dmsConfig);
}
