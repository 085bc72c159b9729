package src.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.tools.ocr.tesseract.TesseractEngine;
import com.drarotro.common.tools.pictures.PictConvertEngineImpl;
import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.facade.bean.GeneralWorkflowFacade;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBCryptedFileException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.ImageInputHocrImpl;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.thumbnail.ThumbnailService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.observices.DocumentService;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;

import src.workflow.finder.BuyerFinder;
import testutil.TestApp;

/**
 * Capture of files: the local folder watcher and its workers up to the licence's document counter, then the capture
 * itself as the worker runs it, its error paths and the split of large PDFs.
 */
public class AppWorkflowTest {

    /** A PDF made here, one page per text, in a temp folder. */
    public static File pdf(final String pName, final String... pPages) throws Exception {
        final File file = new File(Files.createTempDirectory("capture-pdf").toFile(), pName);
        try (PDDocument document = new PDDocument()) {
            for (final String text : pPages) {
                final PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 16);
                    content.newLineAtOffset(60, 760);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    public static Buyer buyer(final String pName, final String pFolder) throws Exception {
        final Buyer buyer = new Buyer();
        buyer.setName(pName);
        if (pFolder != null) {
            final LocalFolderInputWay input = new LocalFolderInputWay();
            input.setPath(pFolder);
            buyer.getLocalFolderInput().add(input);
        }
        TestApp.inject(BuyerService.class).addEditBuyer(buyer, null);
        return buyer;
    }

    /** Captures the file as AppAkkaActor does once the document counter lets it through. */
    public static DocumentBean capture(final AppWorkflow pWorkflow, final File pFile, final Buyer pBuyer) throws Exception {
        final DocumentBean bean = new DocumentBean();
        bean.setDocumentNumber(TestApp.inject(DocumentBeanDao.class).getNextSequence());
        return pWorkflow.apply(pFile, Collections.singletonList(pBuyer), bean).get(0);
    }

    private static AppWorkflow workflow(final ImageInput pImageInput, final String pSettings) {
        return new AppWorkflow(TestApp.inject(InterpretWorkflow.class), TestApp.inject(GeneralWorkflowFacade.class), pImageInput,
                TestApp.inject(ThumbnailService.class), TestApp.inject(BuyerFinder.class), TestApp.inject(DocumentBeanDao.class),
                TestApp.inject(DocumentDetectionDao.class), TestApp.inject(DocumentService.class),
                new Configuration(ConfigFactory.parseString(pSettings)));
    }

    private static File waitFor(final File pFile) throws InterruptedException {
        for (int i = 0; i < 100 && !pFile.exists(); i++) {
            Thread.sleep(100);
        }
        return pFile;
    }

    private static void drop(final File pFile, final File pFolder) throws Exception {
        Files.move(pFile.toPath(), new File(pFolder, pFile.getName()).toPath());
    }

    /**
     * A file put into a buyer's input folder is moved into its processing folder and waits there: no licence, no
     * document through. Captured, it gives the stored file, one preview per page (0-based),
     * the OCR'd pages (1-based) and a bean of the buyer, WORKFLOW_DONE. A wrong extension goes to the error folder.
     */
    @Test
    public void localFolderFileWaitsForTheCounterThenIsCaptured() throws Exception {
        final File folder = Files.createTempDirectory("capture-input").toFile();
        drop(pdf("local.pdf", "Premiere page ALPHA", "Seconde page BRAVO"), folder);
        // dropped before the folder is watched: one dropped while the watcher scans it, before it registers it, is missed
        drop(pdf("notes.txt", "text"), folder);
        final Buyer buyer = buyer("capture-local-buyer", folder.getPath());
        final File processing = new File(folder, "process");
        final File waiting = waitFor(new File(processing, "local.pdf"));
        assertTrue(waitFor(new File(folder, "error/notes.txt")).exists());
        Thread.sleep(500);
        assertTrue(waiting.exists());
        assertFalse(new File(folder, "local.pdf").exists());

        final DocumentBean bean = capture(TestApp.inject(AppWorkflow.class), waiting, buyer);
        assertEquals(DocumentState.WORKFLOW_DONE, bean.getState());
        assertEquals(buyer.getId(), bean.getBuyer().getId());
        assertEquals(DocumentType.INVOICE, bean.getDocumentType());
        assertNotNull(bean.getTemplateID());
        assertEquals("local.pdf", bean.getFilename());
        final DocumentBean stored = TestApp.inject(DocumentBeanDao.class).getById(bean.getId());
        assertEquals(2, stored.getNbPage());
        assertTrue(stored.getRdocument().getPage(1).getText().contains("ALPHA"));
        assertTrue(stored.getRdocument().getPage(2).getText().contains("BRAVO"));
        assertNotNull(TestApp.inject(DocumentFileDao.class).getById(stored.getFileId()));
        final DocumentImageDao images = TestApp.inject(DocumentImageDao.class);
        assertNotNull(images.getById(stored.getFileId(), 1).getContent());
        assertNull(images.getById(stored.getFileId(), 2));
    }

    /** A buyer's folder given relative to the working folder: the file already in it is moved into its processing folder. */
    @Test
    public void relativeFolderFileIsMovedToProcessing() throws Exception {
        final File folder = Files.createTempDirectory(Paths.get("target"), "capture-relative").toFile();
        drop(pdf("relative.pdf", "Page ALPHA"), folder);
        buyer("capture-relative-buyer", folder.getPath());
        assertTrue(waitFor(new File(folder, "process/relative.pdf")).exists());
        assertFalse(new File(folder, "relative.pdf").exists());
    }

    /** An encrypted PDF and an OCR failure end the capture with the exceptions that send the file to the error folder or retry it. */
    @Test
    public void encryptedPdfAndOcrFailureAreTold() throws Exception {
        final Buyer buyer = buyer("capture-error-buyer", null);
        final File encrypted = pdf("encrypted.pdf", "Secret");
        try (PDDocument document = PDDocument.load(Files.readAllBytes(encrypted.toPath()))) {
            final StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            document.save(encrypted);
        }
        final AppWorkflow workflow = TestApp.inject(AppWorkflow.class);
        assertThrows(OBCryptedFileException.class, () -> capture(workflow, encrypted, buyer));

        final AppWorkflow failingOcr = workflow(new ImageInputHocrImpl(new TesseractEngine(
                new Configuration(ConfigFactory.parseString("tools.ocr.tesseract.command = false"))), new PictConvertEngineImpl()), "");
        assertThrows(OcrException.class, () -> capture(failingOcr, pdf("unreadable.pdf", "Text"), buyer));
    }

    /** Above app.engine.document.splitsizetogenerateocr pages, a PDF is OCR'd in parts merged into one bean, pages in order. */
    @Test
    public void largePdfIsSplitAndMerged() throws Exception {
        final Buyer buyer = buyer("capture-large-buyer", null);
        final AppWorkflow workflow = workflow(TestApp.inject(ImageInput.class), "app.engine.document.splitsizetogenerateocr = 2");
        final DocumentBean bean = capture(workflow, pdf("large.pdf", "Page ALPHA", "Page BRAVO", "Page CHARLIE"), buyer);
        assertEquals(3, bean.getNbPage());
        assertEquals("large.pdf", bean.getFilename());
        final RDocument document = TestApp.inject(DocumentBeanDao.class).getById(bean.getId()).getRdocument();
        final String[] words = {"ALPHA", "BRAVO", "CHARLIE"};
        for (int page = 1; page <= 3; page++) {
            assertTrue(document.getPage(page).getText().contains(words[page - 1]));
            assertNotNull(TestApp.inject(DocumentImageDao.class).getById(bean.getFileId(), page - 1));
        }
        final List<DocumentBean> beans = com.google.common.collect.Lists.newArrayList(TestApp.inject(DocumentBeanDao.class)
                .getFiltredInvoices(null, -1, 0, buyer.getId(), DocumentType.INVOICE, "ALL"));
        assertEquals(1, beans.size());
    }
}
