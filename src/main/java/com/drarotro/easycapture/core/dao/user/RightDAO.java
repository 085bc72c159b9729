package com.drarotro.easycapture.core.dao.user;

/**
 * Page rights are kept on groups and users; no job reads them from a collection of their own.
 */
public interface RightDAO {
}
