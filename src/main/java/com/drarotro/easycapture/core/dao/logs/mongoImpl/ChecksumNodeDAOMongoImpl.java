/*
 * Implements ChecksumNodeDAO with no members and no database access.
 */
package com.drarotro.easycapture.core.dao.logs.mongoImpl;

import com.drarotro.easycapture.core.dao.logs.ChecksumNodeDAO;

public class ChecksumNodeDAOMongoImpl implements ChecksumNodeDAO {
}
