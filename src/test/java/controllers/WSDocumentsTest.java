/*
 * Tests the document controller on real captures. Each test captures a two-page PDF ("Page ALPHA",
 * "Page BRAVO") for a buyer made once per class, then calls an action directly as admin through
 * call. It reads results back through the bean, file and image DAOs. The tests cover previews,
 * text and search, priority upload, rotation and OCR, split, merge and delete (including missing
 * previews), background reinterpretation polled with waitForState, and the restart of unfinished
 * reinterpretation, reached by reflection on OBGlobal.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import akka.stream.Materializer;

import com.drarotro.easycapture.OBGlobal;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import src.console.AppWorkflow;
import src.console.AppWorkflowTest;
import testutil.TestApp;

/**
 * The document web services: reads under CheckAction, and the others behind the licence check, called with the
 * context the authentication action leaves.
 */
public class WSDocumentsTest {

    /**
     * Created once for the class and shared by every capture.
     */
    private static Buyer buyer;
    private final WSDocuments ws = TestApp.inject(WSDocuments.class);
    private final DocumentBeanDao beans = TestApp.inject(DocumentBeanDao.class);

    @BeforeClass
    public static void setUp() throws Exception {
        buyer = AppWorkflowTest.buyer("ws-documents-buyer", null);
    }

    /**
     * Runs a full capture, so the bean has OCR'd pages, a stored file and previews.
     */
    private static DocumentBean document(final String pName) throws Exception {
        return AppWorkflowTest.capture(TestApp.inject(AppWorkflow.class), AppWorkflowTest.pdf(pName, "Page ALPHA", "Page BRAVO"), buyer);
    }

    /**
     * Package-private for use by other tests; a null body leaves the request without one.
     */
    static Result call(final String pMethod, final String pJson, final Supplier<Result> pAction) {
        final Http.RequestBuilder request = new Http.RequestBuilder().method(pMethod);
        return TestApp.call(pJson == null ? request : request.bodyJson(Json.parse(pJson)), TestApp.user("admin"), pAction);
    }

    /** An action that declares checked exceptions, as a Supplier. */
    private static Supplier<Result> unchecked(final Callable<Result> pAction) {
        // Checked exceptions are wrapped in IllegalStateException, so the test fails with the
        // cause attached.
        return () -> {
            try {
                return pAction.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static byte[] bytes(final Result pResult) {
        // The materializer is needed to read the streamed body.
        return Helpers.contentAsBytes(pResult, TestApp.inject(Materializer.class)).toArray();
    }

    private String text(final String pId, final int pPage) {
        // Page numbers here are 1-based.
        return beans.getById(pId).getRdocument().getPage(pPage).getText();
    }

    /**
     * A page preview (0-based) in the pixel space of the OCR'd page, made again from the source file when missing; the
     * source file; the text of an area of a page (0-based); the words found in the document (pages 1-based).
     */
    @Test
    public void documentReads() throws Exception {
        final DocumentBean bean = document("reads.pdf");
        // Page 2 of the OCR'd document, the same page as preview "1".
        final RPage second = beans.getById(bean.getId()).getRdocument().getPage(2);
        // With its previews removed, the preview must be rebuilt from the source file.
        TestApp.inject(DocumentImageDao.class).removeByFileID(bean.getFileId());
        final Result png = call("GET", null, unchecked(() -> ws.getPngOfDocument(bean.getId(), "1")));
        assertEquals("image/png", png.contentType().get());
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes(png)));
        // Within 1 pixel of the OCR page's size.
        assertEquals(second.getRectangle().getX2(), image.getWidth(), 1);
        assertEquals(second.getRectangle().getY2(), image.getHeight(), 1);

        final Result file = call("GET", null, () -> ws.getSourceFile(bean.getId()));
        assertEquals("application/pdf", file.contentType().get());
        assertTrue(new String(bytes(file)).startsWith("%PDF"));

        // Top quarter of page 2, where its single line of text lies.
        final String area = "0,0," + image.getWidth() + "," + image.getHeight() / 4;
        assertEquals("Page BRAVO", TestApp.body(call("GET", null, () -> ws.getTextOfAreaFromDocument(bean.getId(), "1", area))));
        // "bravo" finds "Page BRAVO", so the search ignores case; one hit, on page 2.
        final JsonNode found = Json.parse(TestApp.body(call("PUT", "{\"idDocument\": \"" + bean.getId() + "\", \"search\": \"bravo\"}",
                ws::searchTextInDocument)));
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).get("numPage").asInt());
    }

    /**
     * Each uploaded file is queued under its own name, beside the upload, for the chosen buyer; captured, it keeps that
     * name. A file whose name can't be given (too long) is queued under the upload's own name.
     */
    @Test
    public void priorityUploadQueuesEachFile() throws Exception {
        final File upload = AppWorkflowTest.pdf("multipartBody-upload.tmp", "Page PRIORITY");
        final File unnamed = AppWorkflowTest.pdf("multipartBody-unnamed.tmp", "Page UNNAMED");
        // A buyer field and two file parts: one named with a backslash path, one with a
        // 300-character name.
        final Http.MultipartFormData<File> form = new Http.MultipartFormData<File>() {
            @Override
            public Map<String, String[]> asFormUrlEncoded() {
                return Collections.singletonMap("buyer", new String[] {buyer.getId()});
            }

            @Override
            public List<FilePart<File>> getFiles() {
                return Arrays.asList(new FilePart<>("file", "scans\\priority.pdf", "application/pdf", upload),
                        new FilePart<>("file", "x".repeat(300) + ".pdf", "application/pdf", unnamed));
            }
        };
        // The instance initializer puts the multipart form in the request body.
        final Http.RequestBuilder request = new Http.RequestBuilder() {
            {
                req = req.withBody(new Http.RequestBody(form));
            }
        };
        // each queued file takes a document number
        final long before = beans.getNextSequence();
        assertEquals(200, TestApp.call(request.method("POST"), TestApp.user("admin"), ws::sendDocumentInPriority).status());
        // The reading above takes one number and the two queued files take one each, so the next
        // reading is before + 3.
        assertEquals(before + 3, beans.getNextSequence());
        // The backslash path is dropped; the file is queued as priority.pdf in the upload's
        // folder.
        final File queued = new File(upload.getParentFile(), "priority.pdf");
        final DocumentBean bean = AppWorkflowTest.capture(TestApp.inject(AppWorkflow.class), queued, buyer);
        assertEquals("priority.pdf", bean.getFilename());
        assertEquals(buyer.getId(), bean.getBuyer().getId());
    }

    /**
     * Rotation gives a new file and rotated previews and page sizes; a page's OCR made again replaces its detections.
     */
    @Test
    public void rotateAndRegenerateOcr() throws Exception {
        final DocumentBean bean = document("rotate.pdf");
        final DocumentFileDao files = TestApp.inject(DocumentFileDao.class);
        // Rotations are keyed by 1-based page number: page 1 turns 90°, page 2 stays.
        assertEquals(200, call("PUT", "{\"idDocument\": \"" + bean.getId() + "\", \"rotations\": {\"1\": 90, \"2\": 0}}",
                unchecked(ws::rotateDocumentPage)).status());
        final DocumentBean rotated = beans.getById(bean.getId());
        assertNotEquals(bean.getFileId(), rotated.getFileId());
        // The old file is removed once the rotated one is stored.
        assertNull(files.getById(bean.getFileId()));
        // PDFBox pages are 0-based, so page 0 is the rotated first page.
        try (PDDocument pdf = PDDocument.load(files.getById(rotated.getFileId()).getContent())) {
            assertEquals(90, pdf.getPage(0).getRotation());
            assertEquals(0, pdf.getPage(1).getRotation());
        }
        final BufferedImage preview = ImageIO.read(TestApp.inject(DocumentImageDao.class).getById(rotated.getFileId(), 0).getContent());
        // The rotated first preview is wider than tall, and its width matches page 1's OCR
        // rectangle.
        assertTrue(preview.getWidth() > preview.getHeight());
        assertEquals(preview.getWidth(), rotated.getRdocument().getPage(1).getRectangle().getX2(), 0);

        // Page 2's detections are removed, and its text is back once its OCR is made again.
        TestApp.inject(DocumentDetectionDao.class).removePage(bean.getId(), 2);
        assertEquals(200, call("PUT", null, () -> ws.regenerateOCRPage(bean.getId(), 2)).status());
        assertEquals("Page BRAVO", text(bean.getId(), 2));
    }

    /**
     * A split that keeps the layout keeps the document; one that reorders or cuts it gives new documents, pages and
     * previews renumbered from 1 and 0; a merge joins them in the order given; a delete removes the document and its files.
     */
    @Test
    public void splitMergeAndDelete() throws Exception {
        final DocumentBean bean = document("split.pdf");
        // Pages kept in order in one part: the same id comes back.
        assertEquals("[\"" + bean.getId() + "\"]", split(bean.getId(), "[[\"1\", \"2\"]]"));
        // Reordering makes a new document, deletes the old one, and puts BRAVO on page 1.
        final String reordered = Json.parse(split(bean.getId(), "[[\"2\", \"1\"]]")).get(0).asText();
        assertNull(beans.getByIdWithoutRPages(bean.getId()));
        assertEquals("Page BRAVO", text(reordered, 1));
        // Cut into one page per part; the BRAVO part has a single page and a preview at index 0.
        final JsonNode parts = Json.parse(split(reordered, "[[\"1\"], [\"2\"]]"));
        assertEquals(2, parts.size());
        final String bravo = parts.get(0).asText();
        assertEquals(1, beans.getById(bravo).getNbPage());
        assertEquals("Page BRAVO", text(bravo, 1));
        assertNotNull(TestApp.inject(DocumentImageDao.class).getById(beans.getById(bravo).getFileId(), 0));

        // The merge follows the id order: ALPHA, then BRAVO; the body is the new document id.
        final String merged = TestApp.body(call("PUT", "{\"idBeans\": [\"" + parts.get(1).asText() + "\", \"" + bravo
                + "\"], \"reinterpretMergedDocument\": true}", ws::merge));
        assertEquals("Page ALPHA", text(merged, 1));
        assertEquals("Page BRAVO", text(merged, 2));
        final DocumentBean joined = beans.getById(merged);
        assertNotNull(TestApp.inject(DocumentImageDao.class).getById(joined.getFileId(), 1));

        // Deleting answers "OK" and removes the bean, its file and its previews.
        assertEquals("OK", TestApp.body(call("GET", null, () -> ws.deleteInvoice(merged))));
        assertNull(beans.getByIdWithoutRPages(merged));
        assertNull(TestApp.inject(DocumentFileDao.class).getById(joined.getFileId()));
        assertNull(TestApp.inject(DocumentImageDao.class).getById(joined.getFileId(), 0));
    }

    /** A page whose preview is missing still goes into the split; the previews keep their pages' indexes. */
    @Test
    public void splitWithAMissingPreview() throws Exception {
        final DocumentBean bean = document("split-preview.pdf");
        final DocumentImageDao images = TestApp.inject(DocumentImageDao.class);
        // Removes the preview of page 2 (index 1).
        images.remove(images.getById(bean.getFileId(), 1).getId());
        final JsonNode parts = Json.parse(split(bean.getId(), "[[\"2\", \"1\"]]"));
        assertEquals(1, parts.size());
        final DocumentBean part = beans.getById(parts.get(0).asText());
        // After [2, 1], old page 1 (ALPHA) is page 2. Its preview sits at index 1, and index 0
        // (old page 2) stays empty.
        assertEquals("Page ALPHA", part.getRdocument().getPage(2).getText());
        assertNull(images.getById(part.getFileId(), 0));
        assertNotNull(images.getById(part.getFileId(), 1));
        assertNull(beans.getByIdWithoutRPages(bean.getId()));
    }

    /** A source whose preview is missing still goes into the merge, which deletes the sources; the previews keep their pages' indexes. */
    @Test
    public void mergeWithAMissingPreview() throws Exception {
        final DocumentBean first = document("merge-preview.pdf");
        final DocumentBean second = document("merge-other.pdf");
        final DocumentImageDao images = TestApp.inject(DocumentImageDao.class);
        // The first source loses its preview 0.
        images.remove(images.getById(first.getFileId(), 0).getId());
        final String merged = TestApp.body(call("PUT", "{\"idBeans\": [\"" + first.getId() + "\", \"" + second.getId()
                + "\"], \"reinterpretMergedDocument\": false}", ws::merge));
        final DocumentBean joined = beans.getById(merged);
        // 2 + 2 pages. Index 0 stays empty and index 3 (the second source's last page) is present;
        // both sources are deleted.
        assertEquals(4, joined.getNbPage());
        assertNull(images.getById(joined.getFileId(), 0));
        assertNotNull(images.getById(joined.getFileId(), 3));
        assertNull(beans.getByIdWithoutRPages(first.getId()));
        assertNull(beans.getByIdWithoutRPages(second.getId()));
    }

    private String split(final String pId, final String pPages) {
        // Splits without reinterpretation; the body is a JSON array of the resulting ids.
        return TestApp.body(call("PUT", "{\"idBean\": \"" + pId + "\", \"reinterpretMergedDocument\": false, \"pageCouple\": "
                + pPages + "}", ws::split));
    }

    private DocumentBean waitForState(final String pId, final DocumentState pState) throws InterruptedException {
        DocumentBean bean = beans.getByIdWithoutRPages(pId);
        // Up to 100 × 100 ms (10 s) until the state matches and the bean is unlocked; the last
        // read is returned either way, and the caller asserts on it.
        for (int i = 0; i < 100 && (bean.getState() != pState || bean.isLocked()); i++) {
            Thread.sleep(100);
            bean = beans.getByIdWithoutRPages(pId);
        }
        return bean;
    }

    /**
     * A text searched on all documents, the index types and limit positions; reinterpretation of a buyer's documents
     * in background, and of one document for a console, which keeps it locked.
     */
    @Test
    public void searchOnAllAndReinterpret() throws Exception {
        final DocumentBean bean = document("reinterpret.pdf");
        // The arguments are buyer, document type, third party "ALL" and the text; the answer lists
        // the document.
        final JsonNode found = Json.parse(TestApp.body(call("GET", null,
                () -> ws.searchTextOnAllDocument(buyer.getId(), "INVOICE", "ALL", "bravo"))));
        assertTrue(found.toString().contains(bean.getId()));
        assertTrue(Json.parse(TestApp.body(call("GET", null, ws::getDocIndexType))).size() > 0);
        assertTrue(Json.parse(TestApp.body(call("GET", null, ws::getLimitPosition))).size() > 0);

        // Reinterpretation runs in the background, so the state is polled until WORKFLOW_DONE.
        assertEquals("Reinterpretation launched", TestApp.body(call("PUT", "{\"buyer\": \"" + buyer.getId() + "\", \"thirdPart\": \"ALL\"}",
                ws::reinterpretDocument)));
        assertEquals(DocumentState.WORKFLOW_DONE, waitForState(bean.getId(), DocumentState.WORKFLOW_DONE).getState());

        // One-document reinterpretation answers with the new state and leaves the document locked
        // by the given console user.
        assertEquals("{\"DocumentState\":\"WORKFLOW_DONE\"}", TestApp.body(call("PUT", "{\"idDocument\": \"" + bean.getId()
                + "\", \"userID\": \"console-1\"}", unchecked(ws::reinterpretOneDocument))));
        final DocumentBean locked = beans.getByIdWithoutRPages(bean.getId());
        assertTrue(locked.isLocked());
        assertEquals("console-1", locked.getUserEditingID());
    }

    /** At start, documents left in REINTERPRETATION are requeued when they have a buyer, else set WORKFLOW_DONE. */
    @Test
    public void reinterpretationRestartsAtStart() throws Exception {
        final DocumentBean withBuyer = document("restart.pdf");
        // Saved without its pages so only the state changes.
        withBuyer.setState(DocumentState.REINTERPRETATION);
        beans.saveWithoutRpage(withBuyer);
        // A bean with no buyer, also left in REINTERPRETATION.
        final DocumentBean orphan = new DocumentBean();
        orphan.setState(DocumentState.REINTERPRETATION);
        beans.save(orphan);

        // The restart method is private, so it is reached by reflection.
        final Method restart = OBGlobal.class.getDeclaredMethod("restartDocumentReinterpretation");
        restart.setAccessible(true);
        restart.invoke(TestApp.inject(OBGlobal.class));
        // The bean with no buyer is set WORKFLOW_DONE at once; the one with a buyer is
        // reinterpreted and ends WORKFLOW_DONE and unlocked.
        assertEquals(DocumentState.WORKFLOW_DONE, beans.getByIdWithoutRPages(orphan.getId()).getState());
        final DocumentBean done = waitForState(withBuyer.getId(), DocumentState.WORKFLOW_DONE);
        assertEquals(DocumentState.WORKFLOW_DONE, done.getState());
        assertFalse(done.isLocked());
    }
}
