package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.User;

import javax.inject.Inject;

/**
 * Locks of the documents. A lock is held by a console (client id) for a user; the capture server
 * holds the documents it reinterprets under SYSTEM_CAPTURE_SERVER, and forceReinterpret lets a
 * console take those over.
 */
public class InvoiceWorkflowFacade {

    private static final String SYSTEM_USER = "SYSTEM_CAPTURE_SERVER";

    private final DocumentBeanDao documentBeanDao;

    @Inject
    public InvoiceWorkflowFacade(final DocumentBeanDao pDocumentBeanDao) {
        this.documentBeanDao = pDocumentBeanDao;
    }

    /**
     * Locks the document for the user and console, unless another one holds it.
     */
    public void lockForUser(final String pBeanId, final User pUser, final String pClientID,
            final boolean pForceReinterpret) {
        final DocumentBean bean = documentBeanDao.getByIdWithoutRPages(pBeanId);
        if (bean != null && !isLockedByOther(bean, pClientID, pForceReinterpret)) {
            bean.setLocked(true);
            bean.setUserEditingID(pClientID);
            bean.setUserEditingIDUser(pUser.getLogin());
            bean.setUserEditingName(pUser.getLogin());
            documentBeanDao.saveWithoutRpage(bean);
        }
    }

    /**
     * Unlocks the document when this console holds it, or when forced.
     *
     * @return the bean, still locked when the unlock was refused; null when unknown
     */
    public DocumentBean unlockForUser(final String pBeanId, final String pClientID, final boolean pForce,
            final User pUser) {
        final DocumentBean bean = documentBeanDao.getByIdWithoutRPages(pBeanId);
        if (bean != null && bean.isLocked() && (pForce || pClientID.equals(bean.getUserEditingID()))) {
            bean.setLocked(false);
            bean.setUserEditingID(null);
            bean.setUserEditingIDUser(null);
            bean.setUserEditingName(null);
            documentBeanDao.saveWithoutRpage(bean);
        }
        return bean;
    }

    /**
     * True when another console holds the document.
     */
    public boolean isLocked(final String pBeanId, final String pClientID, final User pUser,
            final boolean pForceReinterpret) {
        final DocumentBean bean = documentBeanDao.getByIdWithoutRPages(pBeanId);
        return bean != null && isLockedByOther(bean, pClientID, pForceReinterpret);
    }

    private static boolean isLockedByOther(final DocumentBean pBean, final String pClientID,
            final boolean pForceReinterpret) {
        return pBean.isLocked() && !pClientID.equals(pBean.getUserEditingID())
                && !(pForceReinterpret && SYSTEM_USER.equals(pBean.getUserEditingID()));
    }
}
