/*
 * Manages stored capture documents: rotating pages, re-running OCR on one page, splitting and
 * merging PDFs, text lookup, deletion and reinterpretation. Each document bean points to a stored
 * PDF by file id. Preview images are stored per file id and zero-based page index. Detected OCR
 * pages are RPage entries keyed by document id and one-based page number. Because of this,
 * rotation, split and merge each re-save the previews under the new file id and renumber the
 * RPages. They write PDFBox output to a temp file, store it, re-save previews and only afterwards
 * remove the old records, while reinterpretation either runs the workflow inline or hands bean ids
 * to a background runner.
 */
package com.drarotro.easycapture.observices;

import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitPaginated;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.OCRParams;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.template.DocumentType;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;

import play.Logger;

import src.console.AkkaRunner.AppAkkaRunner;
import src.console.InterpretWorkflow;

/**
 * Guice-injected service whose collaborators are set once in the constructor; the one collaborator
 * that is reset and reused across calls is imageInput, which is guarded by lockImageInput.
 */
public class DocumentService {

    private final DocumentBeanDao           documentBeanDao;

    private final DocumentFileDao           documentFileDao;

    /**
     * Preview images, looked up by the owning PDF's file id plus a zero-based page index and
     * re-saved under a new file id whenever the PDF is replaced.
     */
    private final DocumentImageDao          documentImageDao;

    /**
     * Stores RPage OCR detections; RDocument instances are handed this DAO before their pages are
     * read or added.
     */
    private final DocumentDetectionDao      documentDetectionDao;

    private final BuyerDAO                  buyerDAO;

    private final ThirdPartService          thirdPartService;

    /**
     * OCR engine used by regenerateOCR, where reset and apply are called together inside a block
     * synchronized on lockImageInput.
     */
    private final ImageInput                imageInput;

    private final AppAkkaRunner             appAkkaRunner;

    private final InterpretWorkflow         interpretWorkflow;

    private final LogService                logService;

    private final MessagesI18n              messagesI18n;

    private final InvoiceWorkflowFacade     invoiceFacade;

    private final IDMSService               dmsService;

    /**
     * Monitor serialising use of imageInput, so one call's reset cannot clear state that another
     * call is still applying.
     */
    private final Object                    lockImageInput = new Object();


    /**
     * Guice supplies every collaborator; each is stored in a final field and nothing else happens
     * at construction.
     */
    @Inject
    public DocumentService(final DocumentBeanDao pDocumentBeanDaoMongo, final DocumentFileDao pDocumentFileDaoMongo,
            final DocumentImageDao pDocumentImageDaoMongo, final DocumentDetectionDao pDocumentDetectionDao,
            final BuyerDAO buyerDAO, final ImageInput pImageInput, final LogService pLogService,
            final MessagesI18n pMessagesI18n, final InterpretWorkflow pInterpretWorkflow,
            final InvoiceWorkflowFacade pInvoiceWorkflowFacade, final AppAkkaRunner appAkkaRunner,
            final IDMSService dmsService, final ThirdPartService thirdPartService) {
        this.documentBeanDao = pDocumentBeanDaoMongo;
        this.documentFileDao = pDocumentFileDaoMongo;
        this.documentImageDao = pDocumentImageDaoMongo;
        this.documentDetectionDao = pDocumentDetectionDao;
        this.logService = pLogService;
        this.messagesI18n = pMessagesI18n;
        this.interpretWorkflow = pInterpretWorkflow;
        this.imageInput = pImageInput;
        this.invoiceFacade = pInvoiceWorkflowFacade;
        this.appAkkaRunner = appAkkaRunner;
        this.dmsService = dmsService;
        this.buyerDAO = buyerDAO;
        this.thirdPartService = thirdPartService;
    }


    /**
     * Rotates pages of the bean's PDF and their previews; pRotations maps one-based page numbers
     * to degrees added to the current rotation. Returns false on a blank id, a missing bean, file
     * id or file, when every requested angle is zero, or on any exception, which is only logged.
     */
    public boolean rotatePDFPage(final String pIdBean, final HashMap<Integer, Integer> pRotations) {
        try {
            if (pIdBean == null || pIdBean.isEmpty()) {
                return false;
            }
            final DocumentBean docBean = this.documentBeanDao.getById(pIdBean);
            if (docBean == null || docBean.getFileId() == null || docBean.getFileId().isEmpty()) {
                return false;
            }
            final DocumentFile docFile = this.documentFileDao.getById(docBean.getFileId());
            if (docFile == null) {
                return false;
            }
            // A map holding only zero angles, for example {1: 0, 2: 0}, returns false here before
            // any file is touched.
            final HashMap<Integer, Integer> rotations = this.removeEmptyRotation(pRotations);
            if (rotations.isEmpty()) {
                return false;
            }

            // The rotated PDF is stored under a new file id before anything is removed, so a
            // failure up to this point leaves the bean on its old file.
            final String newSavedDocumentFileID = this.rotatePageOfPDFDocument(pRotations, docBean, docFile);
            if (newSavedDocumentFileID == null) {
                return false;
            }
            // Previews are looked up by the bean's file id, which changes below, so they must be
            // re-saved under the new id.
            this.rotatePreviewOfPDFDocument(pRotations, docBean, docFile, newSavedDocumentFileID);

            // delete old documents
            this.documentFileDao.remove(docFile.getId());
            // Repointing and saving the bean is the last step, after the new file and its previews
            // exist.
            docBean.setFileId(newSavedDocumentFileID);
            this.documentBeanDao.save(docBean);
            return true;
        } catch (final Exception e) {
            Logger.error("Can't rotate document bean : " + pIdBean, e);
        }
        return false;
    }


    /**
     * Copies only entries with a non-zero angle into a new map and leaves the argument unchanged;
     * {1: 90, 2: 0, 3: 180} becomes {1: 90, 3: 180}.
     */
    private HashMap<Integer, Integer> removeEmptyRotation(final HashMap<Integer, Integer> pRotations) {
        final HashMap<Integer, Integer> rotations = new HashMap<>();
        pRotations.forEach((k, v) -> {
            if (v != 0) {
                rotations.put(k, v);
            }
        });
        return rotations;
    }


    /**
     * Delegates to the DAO to unlock the documents held by this login for this console id, and
     * returns the int the DAO reports.
     */
    public int unlockFromUser(final String login, final String consoleID) {
        return this.documentBeanDao.unlockDocumentsFromUserAndClientID(login, consoleID);
    }


    /**
     * Converts each bean with DocumentBean.toMap, keeping the iteration order of the input.
     */
    public List<Map<String, Object>> documentsBeanToMap(final Iterable<DocumentBean> documentBeans) {
        //@formatter:off
        return Streams.stream(documentBeans)
                .map(DocumentBean::toMap)
                .collect(Collectors.toList());
        //@formatter:on
    }


    public List<DocumentInformation> documentsBeanToDocumentInformation(final Iterable<DocumentBean> documentBeans) {
        //@formatter:off
        return Streams.stream(documentBeans)
                .map(DocumentBean::toDocumentInformation)
                .collect(Collectors.toList());
        //@formatter:on
    }


    /**
     * Walks preview indexes 0 to nbPage - 1, and the keys of pRotations are one-based, hence page
     * = i + 1. Previews of the listed pages are redrawn rotated. Every existing preview, rotated
     * or not, is re-saved under newSavedDocumentFileID at the same index, and its old record is
     * removed.
     */
    private void rotatePreviewOfPDFDocument(final HashMap<Integer, Integer> pRotations, final DocumentBean docBean,
            final DocumentFile docFile, final String newSavedDocumentFileID) throws IOException {

        // Rotate preview images.
        for (int i = 0; i < docBean.getNbPage(); i++) {
            // A missing preview at an index is skipped, so that index has no image under the new
            // file id.
            final DocumentFile imgPage = this.documentImageDao.getById(docFile.getId(), i);

            if (imgPage != null) {
                final int page = i + 1;

                if (pRotations.containsKey(page)) {
                    // The angle is applied to the pixels as given; unlike the PDF path, nothing is
                    // added to an earlier rotation.
                    final double rotation = pRotations.get(page);
                    final BufferedImage srcImage = ImageIO.read(imgPage.getContent());
                    if (srcImage != null) {
                        final ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // The canvas is the bounding box of the rotated image. For an 800x600
                        // preview at 90 degrees, sin is 1 and cos is nearly 0, so neww = 600 and
                        // newh = 800. At 45 degrees both are about 0.707, giving floor(989.9) =
                        // 989 by 989.
                        final double sin = Math.abs(Math.sin(Math.toRadians(rotation))),
                                cos = Math.abs(Math.cos(Math.toRadians(rotation)));
                        final int w = srcImage.getWidth(null), h = srcImage.getHeight(null);
                        final int neww = (int) Math.floor(w * cos + h * sin), newh = (int) Math.floor(h * cos + w * sin);
                        final BufferedImage bimg = new BufferedImage(neww, newh, BufferedImage.TYPE_INT_ARGB);
                        final Graphics2D g = bimg.createGraphics();
                        // Shifting the origin by half the size difference centres the source in
                        // the new canvas before it turns about its own centre; in the 800x600,
                        // 90-degree case the shift is (-100, 100).
                        g.translate((neww - w) / 2, (newh - h) / 2);
                        g.rotate(Math.toRadians(rotation), w / 2, h / 2);
                        g.drawRenderedImage(srcImage, null);
                        g.dispose();
                        // Rotated previews are re-encoded as PNG with an alpha channel, whatever
                        // their original format.
                        ImageIO.write(bimg, "png", os);
                        imgPage.setContent(new ByteArrayInputStream(os.toByteArray()));
                        os.flush();
                        os.close();
                        // When OCR data exists, the stored page rectangle becomes 0,0 to the
                        // rotated canvas size and is saved through the detection DAO.
                        if (docBean.getRdocument() != null) {
                            docBean.getRdocument().setDocumentDetectionDao(this.documentDetectionDao);
                            final RPage pageI = docBean.getRdocument().getPage(page);
                            if (pageI != null) {
                                pageI.setRectangle(new Rectangle(0.0, 0.0, neww, newh));
                                this.documentDetectionDao.save(pageI);
                            }
                        }
                    }
                }
                // Re-saved under the new file id at the same zero-based index, with filename, size
                // and content type taken from the old record.
                final DocumentFileInfo newDocumentFileInfoImage = new DocumentFileInfo(imgPage.getFilename(),
                        imgPage.getFileSize());
                newDocumentFileInfoImage.setContentType(imgPage.getContentType());
                this.documentImageDao.save(newDocumentFileInfoImage, imgPage.getContent(), newSavedDocumentFileID, i);

                // delete old DocumentFile
                this.documentImageDao.remove(imgPage.getId());
            }
        }
    }


    /**
     * Adds each requested angle to the page's existing rotation, modulo 360: an existing 90 plus a
     * requested 270 gives 0, and 90 plus 90 gives 180. Page numbers above the page count are
     * ignored without error. The document is stored as a new file through saveDocumentFile and
     * then closed, and the new file id is returned.
     */
    private String rotatePageOfPDFDocument(final HashMap<Integer, Integer> pRotations, final DocumentBean docBean,
            final DocumentFile docFile) throws IOException {

        final PDDocument document = PDDocument.load(docFile.getContent());
        String newSavedDocumentFileID = null;

        if (document != null) {
            for (final Map.Entry<Integer, Integer> pRotation : pRotations.entrySet()) {
                final int page = pRotation.getKey();
                int rotation = pRotation.getValue();

                if (document.getNumberOfPages() >= page && document.getPage(page - 1) != null) {
                    // Set rotation.
                    rotation = (document.getPage(page - 1).getRotation() + rotation) % 360;
                    document.getPage(page - 1).setRotation(rotation);
                }
            }
            // Save document.
            newSavedDocumentFileID = this.saveDocumentFile(docFile, docBean, document);
            document.close();
        }
        return newSavedDocumentFileID;
    }


    /**
     * Re-runs OCR for one one-based page. The page is copied alone into a temp PDF and passed to
     * imageInput, and the resulting single RPage replaces the stored detection page with the same
     * number. Returns false on a blank id, a missing bean, file id or file, a null OCR result, or
     * any exception. In the exception path each PDF is closed in its own try, so one failure does
     * not skip the other, and temp files are deleted.
     */
    public boolean regenerateOCR(final String pIdBean, final int page) {
        File tempFile = null;
        RDocument ocrDocument = null;
        PDDocument document = null;
        PDDocument rotatedPageOnly = null;
        try {
            final int indexPage = page - 1;
            if (pIdBean == null || pIdBean.isEmpty()) {
                return false;
            }
            final DocumentBean docBean = this.documentBeanDao.getById(pIdBean);
            if (docBean == null || docBean.getFileId() == null || docBean.getFileId().isEmpty()) {
                return false;
            }
            final DocumentFile docFile = this.documentFileDao.getById(docBean.getFileId());
            if (docFile == null) {
                return false;
            }

            document = PDDocument.load(docFile.getContent());
            // The temp name joins the bean id and the zero-based index, so page 1 of bean X
            // becomes X_0.
            final String tempFileName = docBean.getId() + "_" + indexPage;
            tempFile = OBFileUtil.createFileInTempFolder(tempFileName, ".pdf");

            rotatedPageOnly = new PDDocument();
            rotatedPageOnly.importPage(document.getPage(indexPage));
            rotatedPageOnly.save(tempFile);

            // A one-page RDocument is the OCR target, so page 1 of the result is the regenerated
            // page.
            ocrDocument = new RDocument(new Rectangle(), docBean.getId(), 1);
            ocrDocument.setDocumentDetectionDao(this.documentDetectionDao);
            // The old detection page is removed before OCR runs; if OCR then returns null or
            // throws, that page number has no detections until OCR succeeds.
            this.documentDetectionDao.removePage(docBean.getId(), page);
            //@formatter:off
            synchronized (this.lockImageInput) {
                this.imageInput.reset();
                ocrDocument = this.imageInput.apply(tempFile, ocrDocument, new OCRParams(false));
            }
            tempFile.delete();
            //@formatter:on

            if (ocrDocument == null) {
                rotatedPageOnly.close();
                document.close();
                return false;
            }

            final RPage newocrPage = ocrDocument.getPage(1);
            if (newocrPage != null) {
                // OCR numbered the page 1; it is renumbered to the original one-based page before
                // saving so it takes the place of the removed page.
                newocrPage.setNumPage(page);
                this.documentDetectionDao.save(newocrPage);
            }

            // The OCR step can leave a PDF file of its own; it is deleted here and in the error
            // path.
            if (ocrDocument.getPDF() != null) {
                ocrDocument.getPDF().delete();
            }

            rotatedPageOnly.close();
            document.close();

            return true;
        } catch (final Exception e) {
            Logger.error("Can't regenerateOCR for doc: " + pIdBean, e);
            try {
                if (rotatedPageOnly != null) {
                    rotatedPageOnly.close();
                }
            } catch (final Exception ex) {
                Logger.error("Can't close documents from regenerate OCR " + pIdBean, ex);
            }
            try {
                if (document != null) {
                    document.close();
                }
            } catch (final Exception ex) {
                Logger.error("Can't close documents from regenerate OCR " + pIdBean, ex);
            }

            if (tempFile != null) {
                tempFile.delete();
            }

            if (ocrDocument != null && ocrDocument.getPDF() != null) {
                ocrDocument.getPDF().delete();
            }

            return false;
        }
    }


    /**
     * Splits one document into several. Each row of listPages holds one-based page numbers as
     * strings, in the order they go into a new document; for example [["1","2"],["3"]] makes a
     * two-page and a one-page document. Each new bean copies the source's buyer, third parts,
     * indexes, type, filename and editing user, with state WORKFLOW_DONE and a new sequence
     * number. After every part exists, the source bean, file and previews are deleted from the
     * database and DMS. New ids are returned in row order, and an exception returns an empty list.
     */
    public List<String> splitPDF(final String pIdBean, final String[][] listPages,
            final boolean reinterpretMergedDocument) {
        PDDocument document = null;
        final List<PDDocument> pdDocumentsCreated = new ArrayList<>();
        try {
            final DocumentBean docBean = this.documentBeanDao.getById(pIdBean);
            // When the split would reproduce the document unchanged, nothing is created or
            // deleted.
            if (!this.detectIfSplitIsNecessary(listPages, docBean)) {
                // no split will change, return original bean id
                return Collections.singletonList(pIdBean);
            }
            final RDocument rdocument = docBean.getRdocument();
            final ArrayList<DocumentFile> documentImages = new ArrayList<>();
            final ArrayList<DocumentBean> createdDocumentsBeans = new ArrayList<>();

            // Previews are loaded up front by zero-based index, and missing ones stay as null
            // entries, so index pageInt - 1 still matches page pageInt.
            for (int i = 0; i < docBean.getNbPage(); i++) {
                documentImages.add(this.documentImageDao.getById(docBean.getFileId(), i));
            }
            DocumentFile docFile = null;
            if (docBean.getFileId() != null && !docBean.getFileId().isEmpty()) {
                docFile = this.documentFileDao.getById(docBean.getFileId());
                if (docFile != null) {
                    document = PDDocument.load(docFile.getContent());
                }
            }
            // Without a loadable PDF there is nothing to split, so an empty list is returned and
            // the source is kept.
            if (document == null) {
                return new ArrayList<>();
            }
            final PDPageTree allPages = document.getPages();
            for (final String[] pages : listPages) {

                final DocumentBean newDocumentBean = new DocumentBean();
                final PDDocument newDocumentFile = new PDDocument();
                pdDocumentsCreated.add(newDocumentFile);
                // The bean is saved empty first so it has an id to give the RDocument; it is saved
                // again once filled.
                this.documentBeanDao.save(newDocumentBean);
                final RDocument newRdocument = new RDocument(rdocument.getRectangle(), newDocumentBean.getId(),
                        pages.length);
                newRdocument.setDocumentDetectionDao(this.documentDetectionDao);
                int newPageNumber = 1;
                for (final String page : pages) {
                    final int pageInt = Integer.parseInt(page);
                    // Page numbers beyond the PDF's page count are skipped without advancing
                    // newPageNumber, so the kept pages stay numbered 1, 2, 3 without gaps.
                    if (allPages.getCount() >= pageInt) {
                        newDocumentFile.addPage(allPages.get(pageInt - 1));
                        // The source RPage is reused and renumbered; a page with no stored
                        // detections gets an empty RPage sized like the source document, so each
                        // kept page has an entry.
                        RPage oldRPage = rdocument.getPageUncache(pageInt);
                        if (oldRPage == null) {
                            oldRPage = new RPage(newPageNumber, docBean.getRdocument().getRectangle(),
                                    Collections.emptyList(), "", newPageNumber - 1);
                        }
                        oldRPage.setNumPage(newPageNumber);
                        oldRPage.imageOffset = newPageNumber - 1;
                        newRdocument.addNewRPage(oldRPage);
                        newPageNumber++;
                    }
                }
                newDocumentBean.setBuyer(docBean.getBuyer());
                newDocumentBean.setThirdPart(docBean.getThirdPart());
                newDocumentBean.setDetectedThirdPart(docBean.getDetectedThirdPart());
                newDocumentBean.setFlatDocumentIndexes(docBean.getFlatDocumentIndexes());
                // The page count comes from the built PDF, not from pages.length, so skipped
                // numbers are not counted.
                newDocumentBean.setNbPage(newDocumentFile.getNumberOfPages());
                newDocumentBean.setFilename(docBean.getFilename());
                newDocumentBean.setDocumentType(docBean.getDocumentType());
                newDocumentBean.setCreation(new Date());
                newDocumentBean.setLastStageDone(new Date());
                newDocumentBean.setLocked(false);
                newDocumentBean.setUserEditingID(docBean.getUserEditingID());
                newDocumentBean.setUserEditingName(docBean.getUserEditingName());
                newDocumentBean.setUserEditingIDUser(docBean.getUserEditingIDUser());
                newDocumentBean.setPageOffset(0);
                newDocumentBean.setState(DocumentState.WORKFLOW_DONE);
                // Each part takes the next value of the bean sequence as its document number.
                newDocumentBean.setDocumentNumber(this.documentBeanDao.getNextSequence());
                // The source file is passed only for its content type; the newly built PDF is what
                // gets stored.
                final String newSavedDocumentFileID = this.saveDocumentFile(docFile, newDocumentBean, newDocumentFile);
                newDocumentBean.setFileId(newSavedDocumentFileID);
                newDocumentBean.setRdocument(newRdocument);
                this.documentBeanDao.save(newDocumentBean);

                int nbPage = 0;
                for (final String page : pages) {
                    final int pageInt = Integer.parseInt(page);
                    // Previews are renumbered from 0 in the same order as the pages, skipping page
                    // numbers beyond the loaded images. A page whose preview is missing keeps its
                    // index, with no image.
                    if (documentImages.size() >= pageInt) {
                        final DocumentFile oldDocumentImage = documentImages.get(pageInt - 1);
                        if (oldDocumentImage != null) {
                            final DocumentFileInfo newDocumentImageInfo = new DocumentFileInfo(
                                    oldDocumentImage.getFilename(), oldDocumentImage.getFileSize());
                            newDocumentImageInfo.setContentType(oldDocumentImage.getContentType());
                            this.documentImageDao.save(newDocumentImageInfo, oldDocumentImage.getContent(),
                                    newSavedDocumentFileID, nbPage);
                        }
                        nbPage++;
                    }
                }
                createdDocumentsBeans.add(newDocumentBean);

                this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.document.create"),
                        Log.ACTION.ADD, Log.TOPIC.DOCUMENTS, newDocumentBean.getId(), "CAPTURE_SYSTEM"));
            }

            // Created PDDocuments are closed only after every part is saved, because their pages
            // were taken from the source document, which is still open.
            for (final PDDocument pdDocumentToCreate : pdDocumentsCreated) {
                pdDocumentToCreate.close();
            }

            document.close();

            // The source is deleted only after all parts are stored, so an exception in any part
            // leaves it in place.
            this.deleteDocumentBeanInBDDandDMS(docBean);

            // Each new part runs through the interpretation workflow with forced index
            // interpretation, one after another.
            if (reinterpretMergedDocument) {
                this.reinterpretDocuments(createdDocumentsBeans);
            }

            return createdDocumentsBeans.stream().map(DocumentBean::getId).collect(Collectors.toList());

        } catch (final Exception e) {
            Logger.error("Error on document split : " + e.getMessage() + "; with document : " + pIdBean
                    + "; parameters : " + Arrays.deepToString(listPages), e);
            try {
                for (final PDDocument pdDocumentToCreate : pdDocumentsCreated) {
                    pdDocumentToCreate.close();
                }
                if (document != null) {
                    document.close();
                }
            } catch (final IOException e1) {
                Logger.error("Can not close documents on document split", e1);
            }
        }
        return new ArrayList<>();

    }


    /**
     * Writes the PDF to a temp file named from the bean's filename plus _split, then streams that
     * file into the file DAO. The stored record uses the new bean's filename, the temp file's
     * length as size and the content type of docFile. Returns the stored file id, and the temp
     * file is deleted after storing.
     */
    private String saveDocumentFile(final DocumentFile docFile, final DocumentBean newDocumentBean,
            final PDDocument newDocumentFile) throws IOException {

        final File tempFile = OBFileUtil.createFileInTempFolder(newDocumentBean.getFilename() + "_split", ".tmp");

        final OutputStream fileOutputStream = new FileOutputStream(tempFile);
        newDocumentFile.save(fileOutputStream);
        fileOutputStream.close();
        final InputStream fileInputStream = new FileInputStream(tempFile);
        final DocumentFileInfo newDocumentFileInfo = new DocumentFileInfo(newDocumentBean.getFilename(),
                tempFile.length());
        newDocumentFileInfo.setContentType(docFile.getContentType());
        final String newSavedDocumentFileID = this.documentFileDao.save(newDocumentFileInfo, fileInputStream);
        fileInputStream.close();
        tempFile.delete();
        return newSavedDocumentFileID;

    }


    /**
     * Returns false only when listPages is a single row listing every page in order. For a 3-page
     * document [["1","2","3"]] gives false, while [["1","3","2"]], [["1","2"]] or
     * [["1"],["2","3"]] give true. A non-numeric entry makes parseInt throw, which splitPDF's
     * catch turns into an empty list.
     */
    private boolean detectIfSplitIsNecessary(final String[][] listPages, final DocumentBean docBean) {
        //@formatter:off
        return listPages.length != 1
                || listPages[0].length != docBean.getNbPage()
                || IntStream.range(0, docBean.getNbPage()).anyMatch(i -> Integer.parseInt(listPages[0][i]) != i + 1);
        //@formatter:on
    }


    /**
     * Runs the interpretation workflow on each bean in list order with forced index
     * interpretation; the first OBException stops the loop and propagates to the caller.
     */
    private void reinterpretDocuments(final ArrayList<DocumentBean> createdDocumentsBeans) throws OBException {
        for (final DocumentBean bean : createdDocumentsBeans) {
            this.interpretWorkflow.interpretDocument(bean, true);
        }
    }


    /**
     * Selects document ids to reinterpret, hands them to appAkkaRunner and returns true once they
     * are handed over. buyerID "ALL" in any case means every buyer; otherwise the buyer must exist
     * and may expand to all shareable buyers. A null or empty buyerID, a null pThirdPartID, an
     * unknown buyer or an UnknownHostException give false.
     */
    public boolean reinterpretDocumentsInBackground(final String buyerID, final String pThirdPartID,
            final String parentTemplateID, final boolean reinterpretEmptyThirdPart) {
        if (buyerID == null || buyerID.isEmpty() || pThirdPartID == null) {
            return false;
        }

        try {
            final Iterable<Buyer> buyers;
            if ("ALL".equalsIgnoreCase(buyerID)) {
                buyers = this.buyerDAO.getAll();
            } else {
                final Buyer buyer = this.buyerDAO.getBuyerById(buyerID);

                if (buyer == null) {
                    return false;
                }

                buyers = this.getBuyersToReinterpret(buyer);
            }

            final boolean reinterpretAllThirdParts = "ALL".equalsIgnoreCase(pThirdPartID);
            Iterable<ThirdPart> thirdParts = null;
            // Third parties are narrowed only when neither id is "ALL"; with buyer "ALL" and a
            // specific third party, thirdParts stays null and that id is not used for filtering
            // here.
            if (!reinterpretAllThirdParts && !"ALL".equalsIgnoreCase(buyerID)) {
                // This is null when the third party is not found, and that null is passed on to
                // the DAO as is.
                thirdParts = this.getThirdPartsToReinterpret(pThirdPartID, parentTemplateID);
            }

            final Iterable<String> beans = this.documentBeanDao.getDocumentsToReinterpret(buyers, thirdParts,
                    reinterpretAllThirdParts, reinterpretEmptyThirdPart);
            this.appAkkaRunner.reInterpretDocumentBeans(beans);
            return true;
        } catch (final UnknownHostException e) {
            Logger.error("Failed to reinterpret document in background", e);
            return false;
        }
    }


    /**
     * A buyer whose third parties are sharable expands to every shareable buyer; any other buyer
     * is reinterpreted alone.
     */
    private Iterable<Buyer> getBuyersToReinterpret(final Buyer buyer) {
        final Iterable<Buyer> buyers;
        if (buyer.getThirdPartSharable()) {
            buyers = this.buyerDAO.getShareableBuyers();
        } else {
            buyers = Collections.singleton(buyer);
        }
        return buyers;
    }


    /**
     * Returns the third party alone, or with a parentTemplateID the set
     * getAllThirdPartLinksTogether returns for it, or null when the id is unknown.
     */
    private Iterable<ThirdPart> getThirdPartsToReinterpret(final String pThirdPartID, final String parentTemplateID) {
        final ThirdPart thirdpart = this.thirdPartService.getThirdPartById(pThirdPartID);

        if (thirdpart != null) {
            if (parentTemplateID != null) {
                return this.thirdPartService.getAllThirdPartLinksTogether(thirdpart, parentTemplateID);
            }

            return Collections.singleton(thirdpart);
        }
        return null;
    }


    /**
     * Merges the given beans, in list order, into one new document and returns its id, or an empty
     * string on any exception. Ids with no bean are skipped. The first bean found supplies buyer,
     * third parts, indexes, type, filename and editing user, while the content type comes from the
     * last bean that has a stored file. Source beans, files and previews are deleted only after
     * the merged file, its previews and its bean are saved.
     */
    public String mergePDF(final List<String> idBeans, final boolean reinterpretMergedDocument) {

        InputStream fileinputStream = null;
        OutputStream fileOutputStream = null;
        File tempFile = null;
        try {
            DocumentBean newDocumentBean = null;
            final List<DocumentBean> docBeans = new ArrayList<>();
            final ArrayList<DocumentFile> documentImages = new ArrayList<>();

            final PDFMergerUtility merger = new PDFMergerUtility();
            RDocument newRdocument = null;
            String oldContentType = null;
            // Running one-based page number across all sources, so after the loop it is one more
            // than the merged page count.
            int pageCounter = 1;

            for (final String idbean : idBeans) {
                final DocumentBean docBean = this.documentBeanDao.getById(idbean);
                if (docBean != null) {
                    docBeans.add(docBean);

                    if (newDocumentBean == null) {
                        newDocumentBean = new DocumentBean();
                        newDocumentBean.setBuyer(docBean.getBuyer());
                        newDocumentBean.setThirdPart(docBean.getThirdPart());
                        newDocumentBean.setDetectedThirdPart(docBean.getDetectedThirdPart());
                        newDocumentBean.setFlatDocumentIndexes(docBean.getFlatDocumentIndexes());
                        newDocumentBean.setFilename(docBean.getFilename());
                        newDocumentBean.setDocumentType(docBean.getDocumentType());
                        newDocumentBean.setCreation(new Date());
                        newDocumentBean.setLastStageDone(new Date());
                        newDocumentBean.setLocked(false);
                        newDocumentBean.setUserEditingID(docBean.getUserEditingID());
                        newDocumentBean.setUserEditingName(docBean.getUserEditingName());
                        newDocumentBean.setUserEditingIDUser(docBean.getUserEditingIDUser());
                        newDocumentBean.setPageOffset(0);
                        newDocumentBean.setState(DocumentState.WORKFLOW_DONE);
                        newDocumentBean.setDocumentNumber(this.documentBeanDao.getNextSequence());

                        this.documentBeanDao.save(newDocumentBean);
                    }

                    if (newRdocument == null) {
                        newRdocument = new RDocument(docBean.getRdocument().getRectangle(), newDocumentBean.getId(), 0);
                        newRdocument.setDocumentDetectionDao(this.documentDetectionDao);
                    }

                    // Source pages are renumbered consecutively, so merging a 2-page and a 3-page
                    // document gives pages 1-2 and 3-5 with image offsets 0-4.
                    for (int i = 1; i <= docBean.getRdocument().getNbPage(); i++) {
                        RPage oldPage = docBean.getRdocument().getPageUncache(i);
                        if (oldPage == null) {
                            oldPage = new RPage(pageCounter, docBean.getRdocument().getRectangle(),
                                    Collections.emptyList(), "", pageCounter - 1);
                        }
                        oldPage.setNumPage(pageCounter);
                        oldPage.imageOffset = pageCounter - 1;
                        newRdocument.addNewRPage(oldPage);
                        pageCounter++;
                    }

                    if (docBean.getFileId() != null && !docBean.getFileId().isEmpty()) {
                        final DocumentFile docFile = this.documentFileDao.getById(docBean.getFileId());
                        if (docFile != null) {
                            // Sources are added to the merger in bean order, the same order in
                            // which their RPages and previews are collected.
                            merger.addSource(docFile.getContent());
                            oldContentType = docFile.getContentType();
                        }
                    }

                    // Add all preview pages to the document;
                    //@formatter:off
                    for (int i = 0; i < docBean.getNbPage(); i++) {
                        // A preview slot is appended for each page even when the image is missing
                        // (null), so the list index matches the merged page index.
                        documentImages.add(this.documentImageDao.getById(docBean.getFileId(), i));
                    }
                    //@formatter:on
                }
            }

            // If no id resolved to a bean, newDocumentBean is still null here and the method ends
            // in the catch, returning an empty string.
            tempFile = OBFileUtil.createFileInTempFolder(newDocumentBean.getFilename() + "_split", ".tmp");
            fileOutputStream = new FileOutputStream(tempFile);

            // The combined PDF is written to the temp file stream, which is closed before the file
            // is reopened for reading and storing.
            merger.setDestinationStream(fileOutputStream);
            merger.mergeDocuments(null);
            fileOutputStream.close();

            fileinputStream = new FileInputStream(tempFile);
            final DocumentFileInfo newDocumentFileInfo = new DocumentFileInfo(newDocumentBean.getFilename(),
                    tempFile.length());
            newDocumentFileInfo.setContentType(oldContentType);
            final String newSavedDocumentFileID = this.documentFileDao.save(newDocumentFileInfo, fileinputStream);
            fileinputStream.close();
            tempFile.delete();

            newDocumentBean.setFileId(newSavedDocumentFileID);
            // pageCounter started at 1, so pageCounter - 1 is the number of RPages added, for
            // example 6 - 1 = 5 for 2 + 3 pages.
            newDocumentBean.setNbPage(pageCounter - 1);
            newRdocument.setNbPage(pageCounter - 1);
            newDocumentBean.setRdocument(newRdocument);
            this.documentBeanDao.save(newDocumentBean);

            int nbPage = 0;
            // Previews are reindexed from 0 in merge order, following the same order as the page
            // numbers. A page whose preview is missing keeps its index, with no image.
            for (final DocumentFile pageImage : documentImages) {
                if (pageImage != null) {
                    final DocumentFileInfo newDocumentImageInfo = new DocumentFileInfo(pageImage.getFilename(),
                            pageImage.getFileSize());
                    newDocumentImageInfo.setContentType(pageImage.getContentType());
                    this.documentImageDao.save(newDocumentImageInfo, pageImage.getContent(), newSavedDocumentFileID,
                            nbPage);
                }
                nbPage++;
            }

            // Sources are removed from DMS and database only now, after the merged document is
            // fully stored.
            for (final DocumentBean docBean : docBeans) {
                this.deleteDocumentBeanInBDDandDMS(docBean);
            }

            this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.document.create"),
                    Log.ACTION.MERGE, Log.TOPIC.DOCUMENTS, newDocumentBean.getId(), "CAPTURE_SYSTEM"));

            if (reinterpretMergedDocument) {
                final ArrayList<DocumentBean> beanArrayList = new ArrayList<>();
                beanArrayList.add(newDocumentBean);
                // Interpretation runs on the calling thread; an OBException from it is handled by
                // the catch, which returns an empty string while the merged document stays saved.
                this.reinterpretDocuments(beanArrayList);
            }
            return newDocumentBean.getId();
        } catch (final Exception e) {
            // An exception can occur between opening the streams and the normal close calls, so
            // they are closed and the temp file removed here as well.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final IOException e1) {
                    Logger.error("Can not close fileOutputStream on document merge", e1);
                }
            }
            if (fileinputStream != null) {
                try {
                    fileinputStream.close();
                } catch (final IOException e1) {
                    Logger.error("Can not close fileinputStream on document merge", e1);
                }
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }

            Logger.error("Error on document merge : " + e.getMessage() + "; with documents : "
                    + String.join(",", idBeans), e);
            return "";
        }
    }


    /**
     * pageNum is zero-based here and is converted to the one-based RPage number; a missing bean,
     * RDocument or page yields an empty string.
     */
    public String getTextFromZone(final String docId, final int pageNum, final Rectangle area) {
        final DocumentBean docBean = this.documentBeanDao.getById(docId);
        if (docBean != null) {
            final RDocument rdocument = docBean.getRdocument();
            if (rdocument != null) {
                final RPage rPage = rdocument.getPage(pageNum + 1);
                if (rPage != null) {
                    return rPage.getTextOfZone(area);
                }
            }
        }
        return "";
    }


    /**
     * Searches each one-based page from 1 to the RDocument page count and appends the matches in
     * page order. A missing bean or RDocument gives an empty list, and missing pages are skipped.
     */
    public List<DetectionUnitPaginated> searchTextOnDocument(final String docId, final String pText) {
        final List<DetectionUnitPaginated> detectionUnits = new ArrayList<>();
        final DocumentBean docBean = this.documentBeanDao.getById(docId);
        if (docBean == null) {
            return detectionUnits;
        }
        final RDocument rdocument = docBean.getRdocument();
        if (rdocument == null) {
            return detectionUnits;
        }
        for (int i = 1; i <= rdocument.getNbPage(); i++) {
            final RPage rPage = rdocument.getPage(i);
            if (rPage != null) {
                detectionUnits.addAll(rPage.searchText(pText));
            }
        }
        return detectionUnits;
    }


    /**
     * The detection DAO returns ids of documents whose OCR text contains the text, and those ids
     * then narrow the user's filtered bean list; a null result from the DAO gives an empty list.
     */
    public List<DocumentBean> searchTextOnAllDocument(final User user, final String buyer,
            final DocumentType pDocumentType, final String state, final String text) {
        final Iterable<String> beans = this.documentDetectionDao.getDocumentIfContains(text);
        if (beans != null) {
            return this.getByIdAndFilters(Lists.newArrayList(beans), user, buyer, pDocumentType, state);
        }
        return Collections.emptyList();
    }


    /**
     * Loads the beans matching the user, buyer, type and state filters, then keeps only those
     * whose id is in ids, in the order the filtered query returns them.
     */
    private List<DocumentBean> getByIdAndFilters(final List<String> ids, final User user, final String buyer,
            final DocumentType pDocumentType, final String state) throws DaoDatabaseException {
        final Iterable<DocumentBean> beans = this.documentBeanDao.getFiltredInvoices(user, -1, 0, buyer, pDocumentType,
                state);
        if (beans != null) {
            final List<DocumentBean> finalBeans = new ArrayList<>();
            for (final DocumentBean bean : beans) {
                if (ids.contains(bean.getId())) {
                    finalBeans.add(bean);
                }
            }
            return finalBeans;
        }
        return Collections.emptyList();
    }


    /**
     * Removes the document from the DMS first, then deletes its previews, file and bean records
     * from the database.
     */
    public void deleteDocumentBeanInBDDandDMS(final DocumentBean docBean) {
        this.dmsService.deleteDocument(docBean);
        this.deleteDocumentBeanInBDD(docBean);
    }


    public void deleteDocumentBeanInBDD(final DocumentBean docBean) {
        // Previews are removed by file id first, then the file record, then the bean.
        this.documentImageDao.removeByFileID(docBean.getFileId());
        this.documentFileDao.remove(docBean.getFileId());
        // Delete of each document.
        this.documentBeanDao.remove(docBean);
    }


    /**
     * Reinterprets one document if its state allows it and returns the state afterwards, or null
     * for a blank id or unknown document. A WORKFLOW_DONE document qualifies unless
     * pDoOnlyDocumentAlreadyOnReinterpretation is set. A REINTERPRETATION document always
     * qualifies, since && binds tighter than ||. Other states are returned unchanged and nothing
     * is logged.
     */
    public DocumentState reinterpretOneDocument(final User pUser, final String pDocumentID, final String pClientID,
            final boolean pDoOnlyDocumentAlreadyOnReinterpretation, final boolean pForceIndexInterpretation)
            throws OBException {
        if (pDocumentID == null || pDocumentID.isEmpty()) {
            return null;
        }
        final DocumentBean bean = this.documentBeanDao.getById(pDocumentID);

        if (bean != null) {
            if (bean.getState().equals(DocumentState.WORKFLOW_DONE) && !pDoOnlyDocumentAlreadyOnReinterpretation
                    || bean.getState().equals(DocumentState.REINTERPRETATION)) {
                // only reinterprete if it is possible, otherwise just return the state
                final Buyer buyer = bean.getBuyer();
                // Without a buyer the state is left as is and no interpretation runs, but the
                // reinterpretation log entry below is still sent.
                if (buyer != null) {
                    // The state is set on the in-memory bean before the workflow runs on that same
                    // object.
                    bean.setState(DocumentState.REINTERPRETATION);
                    // lock document for current user for the according console
                    this.invoiceFacade.lockForUser(bean.getId(), pUser, pClientID, false);
                    this.interpretWorkflow.interpretDocument(bean, pForceIndexInterpretation);
                    // The lock is taken again after the workflow, with the same arguments as
                    // before it.
                    this.invoiceFacade.lockForUser(bean.getId(), pUser, pClientID, false);
                }
                this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.document.reinterprete"),
                        Log.ACTION.INTERPRET, Log.TOPIC.DOCUMENTS, bean.getId(), pUser.getLogin()));
            }
            // The returned state is whatever the bean holds after the workflow, or its original
            // state when it did not qualify.
            return bean.getState();
        }
        return null;
    }
}
