/*
 * Turns an input file into a processed DocumentBean. apply picks a route by file extension: PDFs
 * are opened with PDFBox to reject encrypted files, and those above a configured page count are
 * split into chunks, each processed and saved, then merged into a new bean. Images and small PDFs
 * go straight through processDocument, which builds an RDocument via ImageInput, stores the file
 * and generates previews. The resulting bean then goes through OCR completion, buyer detection and
 * InterpretWorkflow. The only state held is the injected services and the page threshold, and
 * reset forwards to ImageInput.
 */
package src.console;

import com.google.inject.Inject;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.facade.bean.GeneralWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBCryptedFileException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.services.thumbnail.ThumbnailService;
import com.drarotro.easycapture.observices.DocumentService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import play.Logger;

import src.workflow.finder.BuyerFinder;

/**
 * handle documents format (PDF, images) and run the workflow on them
 */
public class AppWorkflow {

    private final InterpretWorkflow interpretWorkflow;
    private final GeneralWorkflowFacade facadeDocBean;
    private final ImageInput imageInput;
    private final ThumbnailService thumbnailService;
    private final BuyerFinder buyerFinder;
    private final DocumentBeanDao beanDao;
    private final DocumentDetectionDao documentDetectionDao;
    private final DocumentService documentService;

    /**
     * Read from "app.engine.document.splitsizetogenerateocr", defaulting to 100. It is both the
     * page count above which a PDF is split and the size of each chunk.
     */
    private final int nbPageForTooLargeDocument;

    /* INIT */

    @Inject
    public AppWorkflow(final InterpretWorkflow interpretWorkflow,
                       final GeneralWorkflowFacade docBeanFacade,
                       final ImageInput imageInput,
                       final ThumbnailService thumbnailService,
                       final BuyerFinder buyerFinder,
                       final DocumentBeanDao beanDao,
                       final DocumentDetectionDao documentDetectionDao,
                       final DocumentService documentService,
                       final Configuration pConf) {

        this.interpretWorkflow = interpretWorkflow;
        this.facadeDocBean = docBeanFacade;
        this.imageInput = imageInput;
        this.thumbnailService = thumbnailService;
        this.buyerFinder = buyerFinder;
        this.beanDao = beanDao;
        this.documentDetectionDao = documentDetectionDao;
        this.documentService = documentService;

        nbPageForTooLargeDocument = pConf.getInt("app.engine.document.splitsizetogenerateocr", 100);

        Logger.debug("-- Init AppWorkflow --");
    }

    /**
     * On success the result is a one-element list. OcrException and OBCryptedFileException are
     * rethrown, but any other exception is logged and turns into null, so callers must check for
     * null.
     */
    public List<DocumentBean> apply(File docSrcFile, List<Buyer> buyers, DocumentBean bean) throws OcrException, OBCryptedFileException {

        try {
            return applyPriv(docSrcFile, buyers, bean);

        } catch (OcrException | OBCryptedFileException e) {
            throw e;
        } catch (Exception e) {
            Logger.error("Exception throw in on apply workflow for file: " + docSrcFile.getAbsolutePath(), e);
            return null;
        }
    }

    private List<DocumentBean> applyPriv(final File docSrcFile, final List<Buyer> buyers, DocumentBean pBean) throws IOException, OcrException, OBException {

        Logger.info(docSrcFile.getName() + " - Start file");
        DocumentBean bean;
        // The check is case-sensitive, so a file ending in ".PDF" takes the image route.
        if (docSrcFile.getName().endsWith(".pdf")) {
            bean = handlePdfDocuments(docSrcFile, pBean);
        } else {
            /* File is image ! */
            bean = processDocument(docSrcFile, pBean);
        }

        // Both routes converge here, so split-and-merged PDFs, small PDFs and images all get the
        // same buyer detection and interpretation.
        bean = applyWorkflowToBean(docSrcFile, buyers, bean);
        return Collections.singletonList(bean);
    }

    private DocumentBean handlePdfDocuments(File docSrcFile, DocumentBean pBean) throws IOException, OBException {
        // The loaded document is closed on every path, a failed processing included.
        try (PDDocument docFile = PDDocument.load(docSrcFile)) {
            // Checked before any processing, so an encrypted PDF that opens without a password
            // still never reaches OCR.
            if (docFile.isEncrypted()) {
                throw new OBCryptedFileException("PDF File is encrypted");
            }

            /* File is a PDF ! */
            DocumentBean bean;
            // Strictly greater: with the default of 100, a 100-page PDF is processed whole and a
            // 101-page PDF is split.
            if (docFile.getNumberOfPages() > nbPageForTooLargeDocument) {
                bean = handleLargeDocument(docSrcFile, pBean, docFile);
            } else {
                bean = processDocument(docSrcFile, pBean);
            }

            return bean;
        } catch (InvalidPasswordException e) {
            // PDFBox raises this while loading when a password is required, so both encryption
            // cases surface as OBCryptedFileException.
            throw new OBCryptedFileException("PDF File is password protected", e);
        }
    }

    /**
     *
     * It will split document bigger than @N page
     * then process (OCR and co) on all subFile
     * then merge pdf files from subFile
     *
     */
    private DocumentBean handleLargeDocument(File docSrcFile, DocumentBean pBean, PDDocument docFile) throws IOException, OBException {
        Logger.info(docSrcFile.getName() + " - Document is too large. it will be split");

        /* doc is too big, split it and process early each parts */

        List<DocumentBean> subDocBeans = new ArrayList<>();

        // The first chunk reuses the caller's bean; later chunks get fresh beans carrying only the
        // original file name, which every chunk keeps.
        DocumentBean newDocumentBean = pBean;
        newDocumentBean.setFilename(docSrcFile.getName());
        PDDocument newDocumentFile = new PDDocument();

        // A chunk is flushed when it is already full before the next page is added. With a
        // threshold of 100 and 250 pages, chunks of 100, 100 and 50 pages are produced, named with
        // suffixes _subFile_1_, _subFile_2_ and _subFile_3_.
        for (int iPage = 0; iPage < docFile.getNumberOfPages(); iPage++) {
            if (newDocumentFile.getNumberOfPages() >= nbPageForTooLargeDocument) {
                File nFile = OBFileUtil.createFileInTempFolder(docSrcFile.getName() + "_subFile_" + (subDocBeans.size() + 1) + "_", ".pdf");
                newDocumentFile.save(nFile);
                // The first flush processes the caller's bean, so the original bean ends up
                // describing only the first chunk, not the whole document.
                DocumentBean nDocBean = processDocument(nFile, newDocumentBean);
                subDocBeans.add(nDocBean);
                // Each chunk bean is persisted so it has an id for the merge step below.
                beanDao.save(nDocBean);
                newDocumentFile.close();
                newDocumentBean = new DocumentBean();
                newDocumentBean.setFilename(docSrcFile.getName());
                newDocumentFile = new PDDocument();
            }

            newDocumentFile.addPage(docFile.getPage(iPage));
        }

        // Because flushing happens only when a further page arrives, the last chunk is always left
        // here, even when it is full: with 200 pages and a threshold of 100, the second chunk of
        // 100 is processed by this block.
        if (newDocumentFile.getNumberOfPages() > 0) {
            File nFile = OBFileUtil.createFileInTempFolder(docSrcFile.getName() + "_subFile_" + (subDocBeans.size() + 1) + "_", ".pdf");
            newDocumentFile.save(nFile);
            DocumentBean nDocBean = processDocument(nFile, newDocumentBean);
            subDocBeans.add(nDocBean);
            beanDao.save(nDocBean);
            newDocumentFile.close();
        }

        Logger.info(docSrcFile.getName() + " - Merged subDocuments");
        String newBeanID;
        try {
            // Chunk ids are merged in page order. Any failure from the merge is wrapped in
            // OBException, so the caller sees one exception type.
            newBeanID = documentService.mergePDF(subDocBeans.stream().map(DocumentBean::getId).collect(Collectors.toList()), false);
        } catch (Exception e) {
            throw new OBException("Error on merge very large document", e);
        }

        Logger.info(docSrcFile.getName() + " - Get Merged subDocuments");
        // The bean returned is the merged one loaded by its new id, not any of the chunk beans.
        return beanDao.getById(newBeanID);
    }

    /**
     * ocrDone may return a different bean instance, so every later step uses the bean it returns
     * rather than pBean.
     */
    private DocumentBean applyWorkflowToBean(final File docSrcFile, final List<Buyer> buyers, DocumentBean pBean) throws OBException {


        /* Find buyers */
        DocumentBean bean = facadeDocBean.ocrDone(pBean, pBean.getRdocument());

        Logger.info(docSrcFile.getName() + " - Find Buyer");
        buyerFinder.apply(bean.getRdocument(), bean, buyers);

        // The RDocument's PDF was stored and previewed in processDocument; the local file is
        // removed only after buyer detection has run on the RDocument.
        if (bean.getRdocument().getPDF() != null) {
            bean.getRdocument().getPDF().delete();
        }

        /*  Apply the good workflow to rdocuments */

        Logger.info(docSrcFile.getName() + " - Apply the good workflow to rdocuments");
        interpretWorkflow.interpretDocument(bean);

        Logger.info(docSrcFile.getName() + " - End of file");
        return bean;
    }

    private DocumentBean processDocument(final File docSrcFile, DocumentBean bean) throws IOException, OBException {
        Logger.info(docSrcFile.getName() + " - Get RDocument of the file docSrcFile");

        // The bean needs an id before the RDocument is built, because that id is passed into the
        // RDocument's constructor.
        if (bean.getId() == null || bean.getId().isEmpty()) {
            beanDao.save(bean);
        }

        RDocument initialDocument = new RDocument(new Rectangle(), bean.getId(), 0);
        initialDocument.setDocumentDetectionDao(documentDetectionDao);
        // ImageInput may return a different RDocument, so the returned instance replaces the one
        // built above and is what the bean stores.
        initialDocument = this.imageInput.apply(docSrcFile, initialDocument);

        bean.setRdocument(initialDocument);
        bean.setNbPage(initialDocument.getNbPage());

        Logger.info(docSrcFile.getName() + " - Register the file in mongodb");
        // The stored file id returned here links the bean's file information and the generated
        // previews to the same stored PDF.
        String newSavedDocumentFileID = this.facadeDocBean.saveFile(initialDocument.getPDF());

        Logger.info(docSrcFile.getName() + " - Register documentBean In MongoDB");
        this.facadeDocBean.setFileInformation(bean, docSrcFile.getName(), newSavedDocumentFileID);

        Logger.info(docSrcFile.getName() + " - GeneratePreviews");
        //Generate Thumbnails
        this.thumbnailService.generatePreviews(initialDocument.getPDF(), bean.getNbPage(), newSavedDocumentFileID);

        return bean;
    }

    /**
     * Only ImageInput holds per-run state among this class's collaborators, so resetting the
     * workflow resets just that input.
     */
    public void reset() {
        imageInput.reset();
    }
}
