/*
 * Implements the memberless RightDAO interface with no fields or methods of its own.
 */
package com.drarotro.easycapture.core.dao.user.mongoImpl;

import com.drarotro.easycapture.core.dao.user.RightDAO;

public class RightDAOmongoImpl implements RightDAO {
}
