/*
 * Mongo implementation class of AnalyticalBreakdownDAO; it holds no state.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.easycapture.core.dao.accounting.AnalyticalBreakdownDAO;

public class AnalyticalBreakdownDAOMongo implements AnalyticalBreakdownDAO {
}
