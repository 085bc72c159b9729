package com.drarotro.easycapture.core.model.users.Rights;

/**
 * Pages of the console that a user may be allowed to open.
 */
public class PageRight {

    public enum PAGE_RIGHT {
        ACCOUNTS_ENTRY
    }
}
