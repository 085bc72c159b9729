/*
 * Write-only storage of logs: the only operation saves one Log.
 */
package com.drarotro.easycapture.core.dao.logs;

import com.drarotro.easycapture.core.model.logs.Log;

public interface LogDAO {

    void save(Log pLog);
}
