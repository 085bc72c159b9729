/*
 * Integration tests that drive WSInvoices.valide through the test application and check the
 * accounting entry, bundle, third part and document state it leaves in storage. The document()
 * helper saves a buyer, a third part and a document, and returns their ids as an array.
 * validation() and entry() build the request body from that array, and valide() and call() run the
 * controller action inside a request made as a given user. Results are read back through the DAOs,
 * and waitForState polls the document until it reaches an expected state. Each test creates
 * records under fresh ids; valideWithoutOutputs changes the shared application information and
 * restores it afterwards.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import testutil.TestApp;

/**
 * Accounting entries saved when a document is validated through WSInvoices.valide.
 */
public class WSInvoicesAccountingTest {

    /**
     * Carries the ACCOUNTS_ENTRY page right; the tests expect an entry to be stored only for such
     * a user, and use a "clerk" without it as the negative case.
     */
    static User accountant() {
        User user = new User("accountant", "");
        user.getRights().add(PageRight.PAGE_RIGHT.ACCOUNTS_ENTRY);
        return user;
    }

    /**
     * The JSON body is attached only when one is given, since the PUT lookups pass null; TestApp
     * then runs the action as pUser and returns its result.
     */
    static Result call(User pUser, String pMethod, JsonNode pBody, Supplier<Result> pAction) {
        Http.RequestBuilder request = new Http.RequestBuilder().method(pMethod);
        if (pBody != null) {
            request.bodyJson(pBody);
        }
        return TestApp.call(request, pUser, pAction);
    }

    /**
     * A buyer with an accounting template, a third part with the account templates T0 and T9, and a document to
     * validate.
     */
    static String[] document(boolean pAccountingEnable) {
        // The same parent id is set on the template and sent as template.parentID in the request,
        // which is how the request points at this buyer's template.
        String parent = new ObjectId().toHexString();
        Template template = new Template();
        template.setId(new ObjectId().toHexString());
        template.setParentID(parent);
        template.setDocumentType(DocumentType.INVOICE);
        template.setAccountingEnable(pAccountingEnable);
        Buyer buyer = new Buyer();
        buyer.setName("accounting buyer " + parent);
        buyer.setDetailsTemplates(Collections.singletonList(template));
        TestApp.inject(BuyerDAO.class).save(buyer);
        ThirdPart thirdPart = new ThirdPart();
        // The stored third part starts with T0 and T9, while the request sends T0 and T2 with
        // default T1, so the first test can see the stored list become [T0, T2, T1].
        for (String id : new String[] {"T0", "T9"}) {
            TemplateAccountEntry kept = new TemplateAccountEntry();
            kept.setId(id);
            thirdPart.getTemplateAccountEntry().add(kept);
        }
        TestApp.inject(ThirdPartService.class).addThirdPart(thirdPart);
        DocumentBean bean = new DocumentBean();
        bean.setState(DocumentState.WORKFLOW_DONE);
        bean.setRdocument(new RDocument(new Rectangle(0, 0, 600, 800), null, 0));
        TestApp.inject(DocumentBeanDao.class).save(bean);
        // Fixed order used by position everywhere: [0] document id, [1] buyer id, [2] third part
        // id, [3] template parent id.
        return new String[] {bean.getId(), buyer.getId(), thirdPart.getId(), parent};
    }

    /**
     * The account template T1 sent here carries vatAccount 44566, the account the first test
     * expects on the VAT line of the stored entry.
     */
    static ObjectNode validation(String[] pDoc, JsonNode pEntry) {
        ObjectNode data = Json.newObject().put("idBuyer", pDoc[1]);
        data.set("template", Json.newObject().put("parentID", pDoc[3]).put("documentType", "INVOICE"));
        data.set("thirdPart", Json.parse("{\"id\": \"" + pDoc[2] + "\", \"defaultAccountTemplate\": \"T1\", "
                + "\"templateAccountEntry\": [{\"id\": \"T0\"}, {\"id\": \"T2\"}]}"));
        data.set("accountEntry", pEntry);
        data.set("templateAccountEntry", Json.newObject().put("id", "T1").put("vatAccount", "44566"));
        ObjectNode body = Json.newObject().put("validDocument", true);
        body.set("data", data);
        return body;
    }

    /**
     * Four lines: 401 credit 120, 607 debit 100, a VAT line debiting 20 with no account, and 608
     * with no amount; the first test expects three stored lines, the third with account 44566.
     */
    static ObjectNode entry(String[] pDoc) {
        return (ObjectNode) Json.parse("{\"documentBeanId\": \"" + pDoc[0] + "\", \"buyerID\": \"" + pDoc[1] + "\", \"lineAccountEntries\": ["
                + "{\"account\": \"401\", \"credit\": 120}, {\"account\": \"607\", \"debit\": 100},"
                + "{\"vat\": true, \"debit\": 20}, {\"account\": \"608\"}]}");
    }

    /**
     * The controller is injected on each call and the body is posted to valide for document pId.
     */
    static Result valide(User pUser, String pId, JsonNode pBody) {
        WSInvoices ws = TestApp.inject(WSInvoices.class);
        return call(pUser, "POST", pBody, () -> ws.valide(pId));
    }

    /**
     * Null when no entry has been saved for the document, which the negative test asserts.
     */
    static AccountEntry lastEntry(String pDocumentId) {
        return TestApp.inject(AccountEntryDAO.class).getLastFromDocumentBean(pDocumentId);
    }

    /**
     * Up to 100 reads 50 ms apart, about 5 s; the last bean read is returned even when the state
     * never matched, so the caller's assertEquals shows the actual state.
     */
    static DocumentBean waitForState(String pId, DocumentState pState) throws InterruptedException {
        DocumentBean bean = null;
        for (int i = 0; i < 100; i++) {
            bean = TestApp.inject(DocumentBeanDao.class).getById(pId);
            if (bean.getState() == pState) {
                break;
            }
            Thread.sleep(50);
        }
        return bean;
    }

    /** Validates with no output configured, so that the output succeeds. */
    static String valideWithoutOutputs(User pUser, String pId, JsonNode pBody) {
        AppInformationDAO dao = TestApp.inject(AppInformationDAO.class);
        AppInformation information = dao.getAppInformation();
        List<StandardOutput> outputs = information.getStandardOutputs();
        // With no standard output configured, sending has nothing to fail on; the original list is
        // kept in outputs.
        information.setStandardOutputs(new ArrayList<>());
        dao.save(information);
        try {
            return TestApp.body(valide(pUser, pId, pBody));
        } finally {
            // Restored in finally, even when the call throws, because the application information
            // is shared with every other test.
            information.setStandardOutputs(outputs);
            dao.save(information);
        }
    }

    @Test
    public void valideStoresTheEntryAndEndsInEntryDone() throws Exception {
        String[] doc = document(true);
        assertEquals("OK", valideWithoutOutputs(accountant(), doc[0], validation(doc, entry(doc))));

        // Three lines are expected from the four sent, the VAT line at index 2 carrying the
        // template's vatAccount.
        AccountEntry stored = lastEntry(doc[0]);
        assertNotNull(stored.getId());
        assertEquals(3, stored.getLineAccountEntries().size());
        assertEquals("44566", stored.getLineAccountEntries().get(2).getAccount());
        // After validation the third part takes the default template T1 and the request's template
        // list plus T1, replacing the stored T9.
        ThirdPart thirdPart = TestApp.inject(ThirdPartService.class).getThirdPartById(doc[2]);
        assertEquals("T1", thirdPart.getDefaultAccountTemplate());
        assertEquals("[T0, T2, T1]", thirdPart.getTemplateAccountEntry().stream().map(TemplateAccountEntry::getId)
                .collect(Collectors.toList()).toString());
        // The added T1 template holds lines of its own, and its first line is expected to have a
        // credit of 0, while the entry itself credits 120 on account 401.
        assertEquals(0, thirdPart.getTemplateAccountEntry().get(2).getLineAccountEntries().get(0).getCredit(), 0);
        assertEquals(DocumentState.ENTRY_DONE, waitForState(doc[0], DocumentState.ENTRY_DONE).getState());

        WSInvoices ws = TestApp.inject(WSInvoices.class);
        // getDocument is expected to return the stored entry, matched by its id, under
        // accountEntry.
        JsonNode shown = Json.parse(TestApp.body(call(accountant(), "PUT", null, () -> ws.getDocument(doc[0]))));
        assertEquals(stored.getId(), shown.get("accountEntry").get("id").asText());
    }

    /** No entry without the ACCOUNTS_ENTRY right, on a template without accounting, or with no line. */
    @Test
    public void valideWithoutAccountingStoresNoEntry() {
        String[] doc = document(true);
        // Results are ignored here; only the absence of an entry is checked afterwards, first for
        // a user without ACCOUNTS_ENTRY, then for an entry whose line list is emptied.
        valide(new User("clerk", ""), doc[0], validation(doc, entry(doc)));
        ObjectNode noLine = entry(doc);
        noLine.putArray("lineAccountEntries");
        valide(accountant(), doc[0], validation(doc, noLine));
        assertNull(lastEntry(doc[0]));
        // A template with accounting disabled stores no entry even for an accountant.
        String[] plain = document(false);
        valide(accountant(), plain[0], validation(plain, entry(plain)));
        assertNull(lastEntry(plain[0]));
        // A body with validDocument but no data is expected to be refused with 400.
        assertEquals(400, valide(accountant(), plain[0], Json.newObject().put("validDocument", true)).status());
    }

    /** A request that names neither buyer nor third part, under an accounting generic template, still stores its entry. */
    @Test
    public void valideWithoutBuyerOrThirdPartStoresTheEntry() throws Exception {
        // A generic EMPTY template with accounting is indexed for this test only and removed in
        // finally, so other tests never see it.
        TemplateLoader loader = TestApp.inject(TemplateLoader.class);
        Template generic = new Template();
        generic.setDocumentType(DocumentType.EMPTY);
        generic.setAccountingEnable(true);
        loader.createIndexTemplate(generic);
        try {
            String[] doc = document(true);
            ObjectNode body = validation(doc, entry(doc));
            ObjectNode data = (ObjectNode) body.get("data");
            // Without buyer and third part, the template names the generic template's parent id
            // and type EMPTY.
            data.remove("idBuyer");
            data.remove("thirdPart");
            data.set("template", Json.newObject().put("parentID", generic.getParentID()).put("documentType", "EMPTY"));
            assertEquals("OK", valideWithoutOutputs(accountant(), doc[0], body));
            assertNotNull(lastEntry(doc[0]));
            assertEquals(DocumentState.ENTRY_DONE, waitForState(doc[0], DocumentState.ENTRY_DONE).getState());
        } finally {
            loader.deleteIndexTemplate(generic.getId());
        }
    }

    static AccountEntryBundle currentBundle(String[] pDoc) {
        WSAccounts ws = TestApp.inject(WSAccounts.class);
        // WSAccounts is asked for the buyer's current bundle, then the bundle is reloaded through
        // the DAO by the id in the response so its stored entries can be counted.
        JsonNode bundle = Json.parse(TestApp.body(call(accountant(), "POST", Json.newObject().put("buyerId", pDoc[1]),
                ws::getCurrentBundle)));
        return TestApp.inject(AccountEntryBundleDAO.class).getByID(bundle.get("id").asText());
    }

    /**
     * An entry of an exported bundle, validated again, is copied into a new WAITING bundle that names the exported
     * one; validated once more, the copy stays in that bundle, and in another ledger it moves. An entry of a WAITING
     * bundle stays in it.
     */
    @Test
    public void revalidationChoosesTheBundle() throws Exception {
        String[] doc = document(true);
        // The first validation is expected to put the new entry in the buyer's current bundle.
        valide(accountant(), doc[0], validation(doc, entry(doc)));
        AccountEntryBundle first = currentBundle(doc);
        AccountEntry entry = lastEntry(doc[0]);
        assertEquals(first.getId(), entry.getBundleID());

        // Sending the stored entry back keeps its id and leaves one entry in the bundle, so a
        // revalidation doesn't add a duplicate.
        valide(accountant(), doc[0], validation(doc, Json.toJson(entry)));
        assertEquals(entry.getId(), lastEntry(doc[0]).getId());
        assertEquals(1, TestApp.inject(AccountEntryBundleDAO.class).getByID(first.getId()).getAccountEntries().size());

        WSAccounts ws = TestApp.inject(WSAccounts.class);
        // Marks the first bundle exported, the case where revalidation has to copy the entry
        // instead of changing it.
        call(accountant(), "POST", Json.newObject().put("bundleId", first.getId()), ws::exportBundleSuccess);
        valide(accountant(), doc[0], validation(doc, Json.toJson(lastEntry(doc[0]))));
        AccountEntry copy = lastEntry(doc[0]);
        // The copy gets a new id and names the exported entry as its source; the source stays
        // exported and the copy isn't.
        assertNotEquals(entry.getId(), copy.getId());
        assertEquals(entry.getId(), copy.getAccountEntrySourceIfModified());
        assertFalse(copy.isExport());
        assertTrue(TestApp.inject(AccountEntryDAO.class).getById(entry.getId()).isExport());
        AccountEntryBundle second = TestApp.inject(AccountEntryBundleDAO.class).getByID(copy.getBundleID());
        // The copy's bundle names the exported bundle as its source and is WAITING.
        assertEquals(first.getId(), second.getAccountEntryBundleSourceIfModified());
        assertEquals(AccountEntryBundle.STATE.WAITING, second.getState());

        // Revalidating the copy keeps its id and its WAITING bundle, with one entry in it.
        valide(accountant(), doc[0], validation(doc, Json.toJson(copy)));
        assertEquals(copy.getId(), lastEntry(doc[0]).getId());
        assertEquals(second.getId(), lastEntry(doc[0]).getBundleID());
        assertEquals(1, TestApp.inject(AccountEntryBundleDAO.class).getByID(second.getId()).getAccountEntries().size());

        // validated again in another ledger, it leaves its WAITING bundle for one of that ledger
        ObjectNode moved = (ObjectNode) Json.toJson(lastEntry(doc[0]));
        // A ledger with a fresh id and code OD makes the entry belong to another ledger.
        moved.set("ledger", Json.newObject().put("id", new ObjectId().toHexString()).put("code", "OD"));
        valide(accountant(), doc[0], validation(doc, moved));
        // The WAITING bundle is left empty and the entry's new bundle holds exactly it.
        assertEquals(0, TestApp.inject(AccountEntryBundleDAO.class).getByID(second.getId()).getAccountEntries().size());
        assertEquals(1, TestApp.inject(AccountEntryBundleDAO.class).getByID(lastEntry(doc[0]).getBundleID()).getAccountEntries().size());
    }
}
