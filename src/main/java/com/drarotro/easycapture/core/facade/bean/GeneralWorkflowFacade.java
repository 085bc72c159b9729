package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Steps of the capture workflow that store the bean and its file.
 */
public class GeneralWorkflowFacade {

    private final DocumentBeanDao documentBeanDao;

    private final DocumentFileDao documentFileDao;

    @Inject
    public GeneralWorkflowFacade(final DocumentBeanDao pDocumentBeanDao, final DocumentFileDao pDocumentFileDao) {
        this.documentBeanDao = pDocumentBeanDao;
        this.documentFileDao = pDocumentFileDao;
    }

    /**
     * Records the recognised document on the bean, in state OCR_DONE, and saves it.
     */
    public DocumentBean ocrDone(final DocumentBean pBean, final RDocument pDocument) {
        pBean.setRdocument(pDocument);
        pBean.setState(DocumentState.OCR_DONE);
        pBean.setLastStageDone(new Date());
        documentBeanDao.save(pBean);
        return pBean;
    }

    /**
     * Stores the PDF and returns its file id.
     */
    public String saveFile(final File pPdf) throws IOException {
        final DocumentFileInfo info = new DocumentFileInfo(pPdf.getName(), pPdf.length());
        info.setContentType("application/pdf");
        try (InputStream content = new FileInputStream(pPdf)) {
            return documentFileDao.save(info, content);
        }
    }

    /**
     * Stores the file id; the file name only when the bean has none yet (the chunks of a large PDF keep the original's).
     */
    public void setFileInformation(final DocumentBean pBean, final String pFilename, final String pFileId) {
        if (pBean.getFilename() == null) {
            pBean.setFilename(pFilename);
        }
        pBean.setFileId(pFileId);
        documentBeanDao.save(pBean);
    }

    /**
     * Documents of the buyer and third part, of the template's type, whose indexes to control all
     * hold the same formatted values as these indexes. Nothing is similar when there is no index to
     * control or one of them has no value here.
     */
    public Iterable<DocumentBean> getSimilarDocument(final Template pTemplate, final FlatDocumentIndexes pIndexes,
            final List<DocIndexExtractor> pIndexToControl, final ThirdPart pThirdPart, final Buyer pBuyer) {
        if (pIndexToControl.isEmpty() || pIndexes == null || pBuyer == null) {
            return Collections.emptyList();
        }
        final Map<String, Object> values = new HashMap<>();
        for (final DocIndexExtractor extractor : pIndexToControl) {
            final Object value = formattedValue(pIndexes, extractor.getId());
            if (value == null) {
                return Collections.emptyList();
            }
            values.put(extractor.getId(), value);
        }
        final String thirdPartId = pThirdPart == null ? null : pThirdPart.getId();
        final List<DocumentBean> similar = new ArrayList<>();
        for (final DocumentBean bean : documentBeanDao.getFiltredInvoices(null, -1, 0, pBuyer.getId(),
                pTemplate.getDocumentType(), null)) {
            final String beanThirdPartId = bean.getThirdPart() == null ? null : bean.getThirdPart().getId();
            if (Objects.equals(thirdPartId, beanThirdPartId) && bean.getFlatDocumentIndexes() != null
                    && values.entrySet().stream().allMatch(
                            v -> v.getValue().equals(formattedValue(bean.getFlatDocumentIndexes(), v.getKey())))) {
                similar.add(bean);
            }
        }
        return similar;
    }

    private static Object formattedValue(final FlatDocumentIndexes pIndexes, final String pIndexId) {
        return pIndexes.getIndexInfosFilter().stream().filter(i -> pIndexId.equals(i.getId()))
                .map(IndexInfo::getFormattedValue).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
