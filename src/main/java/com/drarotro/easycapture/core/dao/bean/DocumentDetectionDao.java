package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.model.rdocument.RPage;

/**
 * Storage of the recognised pages, one record per page of a bean.
 */
public interface DocumentDetectionDao {

    /**
     * Stores the page under its bean id and number, replacing the page stored there.
     */
    void save(RPage page);

    /**
     * The stored page, or null.
     */
    RPage getPage(String beanId, int numPage);

    void removePage(String beanId, int numPage);

    void removePages(String beanId);

    /**
     * Ids of the beans that have a page containing the text, ignoring case.
     */
    Iterable<String> getDocumentIfContains(String text);
}
