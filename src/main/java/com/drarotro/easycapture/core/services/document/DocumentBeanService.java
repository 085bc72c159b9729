package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.template.Template;

import javax.inject.Inject;

/**
 * Rules on a document bean.
 */
public class DocumentBeanService {

    private final DocumentImageDao documentImageDao;

    @Inject
    public DocumentBeanService(final DocumentImageDao pDocumentImageDao) {
        this.documentImageDao = pDocumentImageDao;
    }

    /**
     * True when every activated and captured index of the template has a value in the bean.
     */
    public boolean checkIsComplete(final DocumentBean pBean, final Template pTemplate) {
        final FlatDocumentIndexes indexes = pBean.getFlatDocumentIndexes();
        if (indexes == null || pTemplate == null) {
            return false;
        }
        return pTemplate.getAllSimpleDocIndexExtractor().stream().filter(e -> e.IsActivated() && e.IsCaptured())
                .allMatch(e -> indexes.getFlattenInfos().stream()
                        .anyMatch(i -> e.getId().equals(i.getId()) && !i.valueEmpty()));
    }

    /**
     * Removes the previews of a sent document; they are made again from its file when asked for.
     */
    public void removeUnnecessaryDataAroundBean(final DocumentBean pBean) {
        documentImageDao.removeByFileID(pBean.getFileId());
    }
}
