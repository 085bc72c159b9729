package com.drarotro.easycapture.core.dao.accounting;

/**
 * Bound at start-up; no job reads or writes analytical breakdowns yet.
 */
public interface AnalyticalBreakdownDAO {
}
