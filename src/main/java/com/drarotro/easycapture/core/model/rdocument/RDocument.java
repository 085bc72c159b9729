package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recognised document of a bean. It is stored inside the bean; its pages are not: they are
 * stored one by one under the bean id (docId) and read through the detection DAO once it is set.
 */
public class RDocument {

    private Rectangle rectangle;

    private String docId;

    private int nbPage;

    /** Page store; not stored with the document. */
    private transient DocumentDetectionDao documentDetectionDao;

    /** Pages read or added, by page number. */
    private transient Map<Integer, RPage> pages = new HashMap<>();

    /** Pages added since the last save of the bean. */
    private transient List<RPage> newPages = new ArrayList<>();

    /** Working PDF made by the OCR step, a temp file. */
    private transient File pdf;

    RDocument() {
    }

    public RDocument(final Rectangle pRectangle, final String pDocId, final int pNbPage) {
        this.rectangle = pRectangle;
        this.docId = pDocId;
        this.nbPage = pNbPage;
    }

    public void setDocumentDetectionDao(final DocumentDetectionDao pDocumentDetectionDao) {
        this.documentDetectionDao = pDocumentDetectionDao;
    }

    /**
     * The page of that 1-based number, read once from the store; null when it does not exist.
     */
    public RPage getPage(final int pNumPage) {
        RPage page = pages.get(pNumPage);
        if (page == null) {
            page = getPageUncache(pNumPage);
            if (page != null) {
                pages.put(pNumPage, page);
            }
        }
        return page;
    }

    /**
     * A fresh copy of the stored page, or null when no detections are stored for it.
     */
    public RPage getPageUncache(final int pNumPage) {
        return documentDetectionDao == null ? null : documentDetectionDao.getPage(docId, pNumPage);
    }

    /**
     * Adds a page to this document under its own number; it is stored with the next save of the
     * bean. The page count is left as it is.
     */
    public void addNewRPage(final RPage pPage) {
        pPage.setDocId(docId);
        pages.put(pPage.numPage, pPage);
        newPages.add(pPage);
    }

    /**
     * The pages added since the last call, for the bean DAO to store.
     */
    public List<RPage> pollNewPages() {
        final List<RPage> added = new ArrayList<>(newPages);
        newPages.clear();
        return added;
    }

    public int getNbPage() {
        return nbPage;
    }

    public void setNbPage(final int pNbPage) {
        this.nbPage = pNbPage;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(final Rectangle pRectangle) {
        this.rectangle = pRectangle;
    }

    public File getPDF() {
        return pdf;
    }

    public void setPDF(final File pPdf) {
        this.pdf = pPdf;
    }
}
