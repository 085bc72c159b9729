/*
 * Starts a local DMS server once per class and stores a buyer, a template and a third party that
 * the tests share. Each test builds a document bean with a one-page PDF and read indexes, then
 * drives the outputs. One test validates through WSInvoices, polls the bean until its state leaves
 * SEND_IN_PROGRESS, and checks the DMS record, its mapped metadata and content, and the output
 * folder file. The other points the DMS config at an unused port and calls OutputController
 * directly. This shows a failing DMS output, the order of the outputs and the bean's resulting
 * state.
 */
package com.drarotro.easycapture.core.workflow.output.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.dms.CaptureToDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSType;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;

import controllers.WSInvoices;

import dms.DMSServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import testutil.TestApp;

/**
 * Outputs of a validated document: DMS first, then FOLDER (tools.outputFolder.path), against an in-process DMS stand-in.
 */
public class OutputControllerTest {

    /**
     * Shared by both tests and set once in setUp; port is where the DMS server listens.
     */
    private static DMSServer dms;
    private static int port;
    private static Buyer buyer;
    private static ThirdPart thirdPart;

    @BeforeClass
    public static void setUp() throws Exception {
        port = freePort();
        dms = new DMSServer("127.0.0.1", port, "admin", "admin", 10).start();
        // Non-GET requests carry the body {"name":"Invoices"}, so this creates a type on the
        // server; the first test expects typeId "1", the id given to DMSType in configure.
        dms("POST", "/types");
        Template template = new Template();
        template.setParentID("output-test-template");
        // The '<' and '>' in this name come back as '_' in the DMS "Template" metadata, as the
        // buyer's '/' and the third party's ':' do.
        template.setName("Supplier <A>");
        template.setDocumentType(DocumentType.INVOICE);
        buyer = new Buyer();
        buyer.setName("OutputTest North/South");
        buyer.setDetailsTemplates(List.of(template));
        // buyer.getId() is read after this call, for the third party and for the validation data.
        TestApp.inject(BuyerService.class).editBuyer(buyer);
        thirdPart = new ThirdPart();
        thirdPart.setName("Tp: Supplier");
        thirdPart.setBuyerId(buyer.getId());
        TestApp.inject(ThirdPartService.class).addThirdPart(thirdPart);
    }

    @AfterClass
    public static void tearDown() {
        dms.stop();
    }

    /**
     * Validation sends the PDF to the DMS with the metadata mapped from buyer, template, third party and indexes, and
     * to the output folder; the bean ends final.
     */
    @Test
    public void valideSendsToDMSAndFolder() throws Exception {
        // Points the DMS config at the running server, so this send succeeds.
        configure(port);
        DocumentBean bean = bean("output-test-valide");
        // The parentID here matches the template stored in setUp.
        String data = "{\"idBuyer\":\"" + buyer.getId() + "\",\"thirdPart\":{\"id\":\"" + thirdPart.getId()
                + "\"},\"template\":{\"parentID\":\"output-test-template\",\"documentType\":\"INVOICE\"}}";
        WSInvoices ws = TestApp.inject(WSInvoices.class);
        assertEquals(200, TestApp.call(new Http.RequestBuilder().method("POST").bodyJson(Json.parse("{\"data\":" + data + ",\"validDocument\":true}")),
                TestApp.user("admin"), () -> ws.valide(bean.getId())).status());

        DocumentBean sent = TestApp.inject(DocumentBeanDao.class).getByIdWithoutRPages(bean.getId());
        // Sending finishes after valide returns, so this polls up to 100 times, 100 ms apart
        // (about 10 seconds), while the state stays SEND_IN_PROGRESS.
        for (int i = 0; i < 100 && sent.getState() == DocumentState.SEND_IN_PROGRESS; i++) {
            Thread.sleep(100);
            sent = TestApp.inject(DocumentBeanDao.class).getByIdWithoutRPages(bean.getId());
        }
        assertEquals(DocumentState.DOCUMENT_FINAL, sent.getState());
        assertFalse(sent.isLocked());
        String idDMS = sent.getDMSOutput().getIdDMSDocument();
        JsonNode document = null;
        // Keeps the root-folder child whose id matches; document stays null if none does.
        for (JsonNode item : dms("GET", "/folders/root/children")) {
            document = idDMS.equals(item.get("id").asText()) ? item : document;
        }
        assertEquals("output-test-valide.pdf", document.get("name").asText());
        assertEquals("1", document.get("typeId").asText());
        JsonNode metadata = document.get("metadata");
        assertEquals("OutputTest North_South", metadata.get("Buyer").asText());
        assertEquals("Tp_ Supplier", metadata.get("Supplier").asText());
        assertEquals("Supplier _A_", metadata.get("Template").asText());
        // INVOICE_DATE was stored as "25/12/2023" and is sent month first.
        assertEquals("12/25/2023", metadata.get("Date").asText());
        // The DUE_DATE source "31/02/2023" is not a real date and is sent as an empty string.
        assertEquals("", metadata.get("Due").asText());
        // The INVOICE_NUMBER_1 mapping gets the value stored at idUnit 2, "F/2023*7", with '/' and
        // '*' turned into '_'.
        assertEquals("F_2023_7", metadata.get("Number").asText());
        // The mapping with a null capture key sends a single space.
        assertEquals(" ", metadata.get("Free").asText());
        assertEquals("admin", metadata.get("Validator").asText());
        assertTrue(HttpClient.newHttpClient().send(dmsRequest("GET", "/documents/" + idDMS + "/content"), HttpResponse.BodyHandlers.ofString())
                .body().startsWith("%PDF"));
        // delete() returns true only if the file existed, so this both checks the FOLDER output
        // and removes it.
        assertTrue(outputFile("output-test-valide").delete());
    }

    /**
     * Auto-send: the caller's list is reordered DMS first; a failing DMS output still lets FOLDER run, and the bean
     * takes the fail state, unlocked.
     */
    @Test
    public void dmsFirstAndFailState() throws Exception {
        // A fresh free port has no server behind it, so the DMS output fails.
        configure(freePort());
        DocumentBean bean = bean("output-test-fail");
        // A mutable list, since the controller reorders it in place: FOLDER is given first and DMS
        // is expected first afterwards.
        List<StandardOutput> outputs = new ArrayList<>(List.of(new StandardOutput(OutputType.FOLDER, null), new StandardOutput(OutputType.DMS, null)));
        bean.setLocked(true);
        // apply returns false because the DMS output fails. The stored state afterwards is
        // WORKFLOW_DONE, the first of the two states passed, not DOCUMENT_FINAL.
        assertFalse(TestApp.inject(OutputController.class).apply(new OutputActorMessage.DoOutput(bean, "CAPTURE_SYSTEM", true,
                DocumentState.WORKFLOW_DONE, DocumentState.DOCUMENT_FINAL, outputs)));
        assertEquals(OutputType.DMS, outputs.get(0).getOutputType());
        DocumentBean stored = TestApp.inject(DocumentBeanDao.class).getByIdWithoutRPages(bean.getId());
        assertEquals(DocumentState.WORKFLOW_DONE, stored.getState());
        assertFalse(stored.isLocked());
        // The file's presence shows FOLDER still ran after DMS failed.
        assertTrue(outputFile("output-test-fail").delete());
    }

    private static void configure(int pPort) {
        DMSConfig config = new DMSConfig();
        config.setProtocol("http://");
        config.setAddress("127.0.0.1");
        config.setPort(Integer.toString(pPort));
        config.setLogin("admin");
        config.setPassword("admin");
        // Id "1" is the typeId the first test expects on the sent document.
        config.addDmsType(new DMSType("1", "Invoices", DocumentType.INVOICE));
        // Each entry maps a capture key to a DMS metadata name; only the date and number entries
        // carry a value type.
        config.addCaptureToDMSes(List.of(new CaptureToDMS("BUYER_INDEX", "Buyer", null, DocumentType.INVOICE),
                new CaptureToDMS("THIRDPART_INDEX", "Supplier", null, DocumentType.INVOICE),
                new CaptureToDMS("TEMPLATE_NAME", "Template", null, DocumentType.INVOICE),
                new CaptureToDMS("INVOICE_DATE", "Date", DocIndexType.DATE, DocumentType.INVOICE),
                new CaptureToDMS("DUE_DATE", "Due", DocIndexType.DATE, DocumentType.INVOICE),
                new CaptureToDMS("INVOICE_NUMBER_1", "Number", DocIndexType.VARCHAR, DocumentType.INVOICE),
                new CaptureToDMS(null, "Free", null, DocumentType.INVOICE),
                new CaptureToDMS("VALIDATOR", "Validator", null, DocumentType.INVOICE)));
        TestApp.inject(IDMSService.class).saveDMSConfig(config, true);
    }

    /** A document with its PDF stored and its indexes read; INVOICE_NUMBER is its second unit. */
    private static DocumentBean bean(String pName) throws Exception {
        // A blank one-page PDF built in memory; try-with-resources closes the PDDocument once it
        // is saved to the byte stream.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        DocumentBean bean = new DocumentBean();
        bean.setFilename(pName + ".pdf");
        // The saved file's id ties the bean to this PDF, which the DMS later serves from /content.
        bean.setFileId(TestApp.inject(DocumentFileDao.class).save(new DocumentFileInfo(pName + ".pdf", pdf.size()), new ByteArrayInputStream(pdf.toByteArray())));
        bean.setBuyer(buyer);
        bean.setThirdPart(thirdPart);
        bean.setDocumentType(DocumentType.INVOICE);
        FlatDocumentIndexes indexes = new FlatDocumentIndexes();
        indexes.addInfos(new IndexInfo("INVOICE_DATE", 1, null, DocIndexType.DATE, new DetectionUnitSource("25/12/2023"), null));
        indexes.addInfos(new IndexInfo("DUE_DATE", 1, null, DocIndexType.DATE, new DetectionUnitSource("31/02/2023"), null));
        IndexInfo number = new IndexInfo("INVOICE_NUMBER", 1, null, DocIndexType.VARCHAR, new DetectionUnitSource("F/2023*7"), null);
        // Unit 2 of INVOICE_NUMBER, reached through the INVOICE_NUMBER_1 mapping.
        number.setIdUnit(2);
        indexes.addInfos(number);
        bean.setFlatDocumentIndexes(indexes);
        TestApp.inject(DocumentBeanDao.class).save(bean);
        return bean;
    }

    private static File outputFile(String pName) {
        return new File(TestApp.inject(Configuration.class).getString("tools.outputFolder.path"), pName + ".pdf");
    }

    private static HttpRequest dmsRequest(String pMethod, String pPath) {
        // All calls go under /api with Basic authentication for admin:admin. GET has no body, and
        // any other method sends the fixed type body.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api" + pPath))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .method(pMethod, "GET".equals(pMethod) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString("{\"name\":\"Invoices\"}")).build();
    }

    private static JsonNode dms(String pMethod, String pPath) throws Exception {
        return Json.parse(HttpClient.newHttpClient().send(dmsRequest(pMethod, pPath), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed before the number is
        // used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
