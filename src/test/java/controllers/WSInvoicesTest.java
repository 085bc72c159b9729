/*
 * Tests WSInvoices on documents captured through AppWorkflow: a buyer and a two-page PDF are
 * captured once in setUp and shared by the listing and lock tests, while the validation test
 * captures its own document. Requests go through WSDocumentsTest.call, and lock() reduces each
 * lock response to a status word or an HTTP code. The validation test edits its buyer's templates
 * and the shared output list, and restores the outputs in finally.
 */
package controllers;

import static controllers.WSDocumentsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;

import src.console.AppWorkflow;
import src.console.AppWorkflowTest;
import testutil.TestApp;

/**
 * The invoice web services behind the licence check, on documents captured here: list, count, the document for the
 * console, locks, and validation.
 */
public class WSInvoicesTest {

    /**
     * Set once in setUp and shared; the lock test ends with the document unlocked and its state
     * unchanged, so listCountAndGet still counts it as WORKFLOW_DONE whatever the order.
     */
    private static Buyer buyer;
    private static DocumentBean document;
    private final WSInvoices ws = TestApp.inject(WSInvoices.class);

    @BeforeClass
    public static void setUp() throws Exception {
        buyer = AppWorkflowTest.buyer("ws-invoices-buyer", null);
        document = AppWorkflowTest.capture(TestApp.inject(AppWorkflow.class), AppWorkflowTest.pdf("invoices.pdf", "Page ALPHA", "Page BRAVO"), buyer);
    }

    /** The buyer's documents listed and counted, and one document with its template and the sizes of its pages. */
    @Test
    public void listCountAndGet() {
        // Exactly the one captured document is expected in the buyer's INVOICE list under the ALL
        // filter.
        final JsonNode list = Json.parse(TestApp.body(call("GET", null, () -> ws.listFiltredDocuments("10", "0", buyer.getId(), "INVOICE", "ALL"))));
        assertEquals(1, list.size());
        assertTrue(list.toString().contains(document.getId()));
        // Counted by state: the captured document is WORKFLOW_DONE, so that count is 1 and
        // DOCUMENT_FINAL is 0.
        assertEquals("1", TestApp.body(call("GET", null, () -> ws.countFiltredDocuments(buyer.getId(), "INVOICE", "WORKFLOW_DONE"))));
        assertEquals("0", TestApp.body(call("GET", null, () -> ws.countFiltredDocuments(buyer.getId(), "INVOICE", "DOCUMENT_FINAL"))));

        final JsonNode shown = Json.parse(TestApp.body(call("PUT", null, () -> ws.getDocument(document.getId()))));
        assertEquals(document.getId(), shown.get("Id").asText());
        assertEquals(buyer.getName(), shown.get("buyer").get("name").asText());
        assertEquals(document.getTemplateID(), shown.get("template").get("parentID").asText());
        // One rectangle per page of the two-page PDF.
        assertEquals(2, shown.get("documentPagesRectangle").size());
    }

    private String lock(final String pAction, final String pConsole, final boolean pForce) {
        // The body names the console as user and only the shared document in idBeans.
        final String body = "{\"user\": \"" + pConsole + "\", \"force\": " + pForce + ", \"idBeans\": [\"" + document.getId() + "\"]}";
        final Result result = call("PUT", body, () -> ws.lockDocument(pAction));
        // A 200 gives the status field of the response; any other code is returned as its number
        // in text, so a refusal compares as "403".
        return result.status() == 200 ? Json.parse(TestApp.body(result)).get("status").asText() : String.valueOf(result.status());
    }

    /** A document locked by one console is refused to another, which can't unlock it unless forced. */
    @Test
    public void lockAndUnlock() {
        assertEquals("SUCCESS", lock("LOCK", "console-A", false));
        assertEquals("LOCK_FOUND", lock("LOCK", "console-B", false));
        // Without force, a console other than the one holding the lock is refused the unlock with
        // 403.
        assertEquals("403", lock("UNLOCK", "console-B", false));
        assertEquals("SUCCESS", lock("UNLOCK", "console-A", false));
        assertFalse(TestApp.inject(DocumentBeanDao.class).getByIdWithoutRPages(document.getId()).isLocked());
    }

    /**
     * Saved, the document keeps its state and is marked saved; validated on a template with accounting but no entry,
     * it is sent to the output of after-videocoding and ends VIDEOCODAGE_DONE.
     */
    @Test
    public void valideSavesThenValidates() throws Exception {
        // Its own buyer and document, so the state changes here never reach the shared document.
        final Buyer validator = AppWorkflowTest.buyer("ws-invoices-valide-buyer", null);
        final DocumentBean bean = AppWorkflowTest.capture(TestApp.inject(AppWorkflow.class), AppWorkflowTest.pdf("valide.pdf", "Page ALPHA"), validator);
        final String data = "{\"idBuyer\": \"" + validator.getId() + "\", \"template\": {\"parentID\": \"" + bean.getTemplateID()
                + "\", \"documentType\": \"INVOICE\"}}";
        // With validDocument false the document is only saved: it keeps WORKFLOW_DONE and is
        // marked saved.
        assertEquals("OK", TestApp.body(call("POST", "{\"data\": " + data + ", \"validDocument\": false}", () -> ws.valide(bean.getId()))));
        final DocumentBeanDao beans = TestApp.inject(DocumentBeanDao.class);
        assertTrue(beans.getByIdWithoutRPages(bean.getId()).isSaved());
        assertEquals(DocumentState.WORKFLOW_DONE, beans.getByIdWithoutRPages(bean.getId()).getState());

        final Buyer stored = TestApp.inject(BuyerService.class).getBuyerByID(validator.getId());
        // Accounting is turned on only for the document's template; data sends no accountEntry,
        // the case of accounting with no entry.
        for (final Template template : stored.getDetailsTemplates()) {
            template.setAccountingEnable(bean.getTemplateID().equals(template.getParentID()));
        }
        TestApp.inject(BuyerService.class).editBuyer(stored);
        // the FOLDER output only: no DMS to send to here
        final AppInformationDAO informations = TestApp.inject(AppInformationDAO.class);
        final AppInformation information = informations.getAppInformation();
        final List<StandardOutput> outputs = new ArrayList<>(information.getStandardOutputs());
        // Only FOLDER outputs are kept for the validation; the full list was copied beforehand so
        // it can be put back.
        information.getStandardOutputs().removeIf(o -> o.getOutputType() != OutputType.FOLDER);
        informations.save(information);
        try {
            assertEquals("OK", TestApp.body(call("POST", "{\"data\": " + data + ", \"validDocument\": true}", () -> ws.valide(bean.getId()))));
        } finally {
            information.setStandardOutputs(outputs);
            informations.save(information);
        }
        DocumentBean validated = beans.getByIdWithoutRPages(bean.getId());
        // Polls while the state is SEND_IN_PROGRESS, up to 100 times 100 ms apart, then checks the
        // final state.
        for (int i = 0; i < 100 && validated.getState() == DocumentState.SEND_IN_PROGRESS; i++) {
            Thread.sleep(100);
            validated = beans.getByIdWithoutRPages(bean.getId());
        }
        assertEquals(DocumentState.VIDEOCODAGE_DONE, validated.getState());
        assertFalse(validated.isSaved());
        // The FOLDER output is expected to have written valide.pdf into the configured output
        // folder; deleting it both checks that and removes the file.
        assertTrue(new File(TestApp.inject(Configuration.class).getString("tools.outputFolder.path"), "valide.pdf").delete());
    }
}
