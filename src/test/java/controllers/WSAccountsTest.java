/*
 * Drives the accounting controller as the accountant user, through the call and accountant helpers
 * of WSInvoicesAccountingTest, with JSON bodies written as string literals. Each test takes a
 * buyer id or template type from a fresh ObjectId, so rows left by other runs don't change its
 * counts. The configuration test puts the stored settings back in finally. The bundles test first
 * validates a document entry through WSInvoicesAccountingTest, then follows its bundle from
 * WAITING through a failed and a successful export to deletion.
 */
package controllers;

import static controllers.WSInvoicesAccountingTest.accountant;
import static controllers.WSInvoicesAccountingTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Supplier;

import models.request.OBObjectID;

import org.bson.types.ObjectId;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import testutil.TestApp;

/**
 * The accounting web services: configuration, accounts, ledgers and periods, import and export templates, bundles.
 */
public class WSAccountsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a controller from the
     * running test application.
     */
    private final WSAccounts ws = TestApp.inject(WSAccounts.class);

    /**
     * Fails on any status other than 200 before parsing. Tests that expect an error status read
     * status() on the raw Result instead.
     */
    private static JsonNode json(Result pResult) {
        assertEquals(200, pResult.status());
        return Json.parse(TestApp.body(pResult));
    }

    /**
     * Checks only the body text; a body of "OK" passes whatever the status code is.
     */
    private static void ok(Result pResult) {
        assertEquals("OK", TestApp.body(pResult));
    }

    /**
     * GET with no body, run as the accountant user.
     */
    private static Result get(Supplier<Result> pAction) {
        return call(accountant(), "GET", null, pAction);
    }

    /**
     * The literal is parsed here, so a malformed JSON string fails in the test before the action
     * runs.
     */
    private static Result post(String pBody, Supplier<Result> pAction) {
        return call(accountant(), "POST", Json.parse(pBody), pAction);
    }

    @Test
    public void configuration() {
        // Snapshot of the stored configuration, posted back in finally so other tests see the same
        // settings even when an assertion fails.
        JsonNode stored = json(get(ws::getAccountingConfiguration));
        try {
            JsonNode edited = json(post("{\"dateFormat\": \"yyyy-MM-dd\", \"decimalSeparator\": \".\"}", ws::editAccountingConfiguration));
            // The edit's response equals what a fresh GET returns, so the edit answers with the
            // stored configuration.
            assertEquals(edited, json(get(ws::getAccountingConfiguration)));
            assertEquals(".", edited.get("decimalSeparator").asText());
            // A POST with no body is refused with 400.
            assertEquals(400, call(accountant(), "POST", null, ws::editAccountingConfiguration).status());
        } finally {
            call(accountant(), "POST", stored, ws::editAccountingConfiguration);
        }
        // Checked after the restore; the bindable variables include a "debit" entry.
        assertTrue(json(get(ws::getVariablesToBind)).toString().contains("\"debit\""));
    }

    @Test
    public void accounts() {
        // New buyer id, so this buyer starts with no accounts.
        String buyer = new ObjectId().toHexString();
        String accounts = "{\"buyerId\": \"" + buyer + "\", \"accounts\": [{\"number\": \"607000\", \"label\": \"Purchases\", \"type\": \"CHARGE\"},"
                + " {\"number\": \"401000\", \"label\": \"Suppliers\", \"type\": \"SUPPLIER\"}]}";
        json(post(accounts, ws::editAccounts));
        // Same two numbers with a new label: the list still holds 2 accounts, not 4, so posting
        // again replaces accounts by number.
        json(post(accounts.replace("Purchases", "Goods"), ws::editAccounts));
        // Limit and offset are passed as strings ("10", "0").
        JsonNode page = json(get(() -> ws.getAccounts(buyer, "10", "0")));
        assertEquals(2, page.size());
        // Index 1 holds 607000 ("Goods"), so 401000 is listed before it.
        assertEquals("Goods", page.get(1).get("label").asText());
        assertEquals(1, json(get(() -> ws.getAccounts(buyer, "1", "1"))).size());
        // A non-numeric limit ends in 500, not 400.
        assertEquals(500, get(() -> ws.getAccounts(buyer, "ten", "0")).status());

        // "60" with START_WITH matches 607000. "07" matches nothing, although 607000 contains it,
        // so START_WITH anchors at the start. "oo" with CONTAINS finds one account, through the
        // label "Goods".
        JsonNode found = json(get(() -> ws.getAccountAutocomplete(buyer, "60", "10", "START_WITH", "CHARGE", "0")));
        assertEquals("607000", found.get(0).get("number").asText());
        assertEquals(0, json(get(() -> ws.getAccountAutocomplete(buyer, "07", "10", "START_WITH", "CHARGE", "0"))).size());
        assertEquals(1, json(get(() -> ws.getAccountAutocomplete(buyer, "oo", "10", "CONTAINS", "CHARGE", "0"))).size());
        // An accounts list without buyerId is refused with 400.
        assertEquals(400, post("{\"accounts\": []}", ws::editAccounts).status());

        // Deletes 607000 (the autocomplete hit), which leaves 401000; deleteAccounts then clears
        // what remains for the buyer.
        ok(get(() -> ws.deleteAccount(found.get(0).get("id").asText())));
        assertEquals(1, json(get(() -> ws.getAccounts(buyer, "10", "0"))).size());
        ok(get(() -> ws.deleteAccounts(buyer)));
        assertEquals(0, json(get(() -> ws.getAccounts(buyer, "10", "0"))).size());
    }

    @Test
    public void ledgersAndFinancialPeriods() {
        String buyer = new ObjectId().toHexString();
        // The created ledger comes back with its id. Re-posting it with a new name updates it, so
        // the buyer still has exactly one ledger.
        JsonNode ledger = json(post("{\"buyerID\": \"" + buyer + "\", \"code\": \"HA\", \"name\": \"Purchases\", \"ledgerType\": \"PURCHASE\"}",
                ws::editLedger));
        ((ObjectNode) ledger).put("name", "Purchase ledger");
        json(call(accountant(), "POST", ledger, ws::editLedger));
        JsonNode ledgers = json(get(() -> ws.getAllLedgerFromBuyer(buyer)));
        assertEquals(1, ledgers.size());
        assertEquals("Purchase ledger", ledgers.get(0).get("name").asText());
        // An empty buyerID is refused with 400.
        assertEquals(400, post("{\"buyerID\": \"\", \"code\": \"VT\"}", ws::editLedger).status());

        // Two periods, 0–1000 and 2000–3000.
        json(post("{\"buyerID\": \"" + buyer + "\", \"startDate\": 0, \"endDate\": 1000}", ws::editFinancialPeriod));
        json(post("{\"buyerID\": \"" + buyer + "\", \"startDate\": 2000, \"endDate\": 3000}", ws::editFinancialPeriod));
        JsonNode periods = json(get(() -> ws.getAllFinancialPeriodFromBuyer(buyer)));
        assertEquals(2, periods.size());
        // The period starting at 2000 is first, so periods are listed latest start first.
        assertEquals(2000, periods.get(0).get("startDate").asLong());
        // A period without buyerID is refused with 400.
        assertEquals(400, post("{\"startDate\": 0}", ws::editFinancialPeriod).status());
    }

    @Test
    public void importTemplates() {
        // Unique type, so getImportTemplates returns only the two saved here.
        String type = "TYPE" + new ObjectId();
        // A JSON array saves several templates in one call; the response lists them in order, each
        // with its new id.
        JsonNode saved = json(post("[{\"name\": \"a\", \"type\": \"" + type + "\", \"defaultTemplate\": true, \"separator\": \";\"},"
                + " {\"name\": \"b\", \"type\": \"" + type + "\", \"separator\": \",\"}]", ws::editImportTemplates));
        String first = saved.get(0).get("id").asText();
        String second = saved.get(1).get("id").asText();
        assertEquals(2, json(get(() -> ws.getImportTemplates(type))).size());
        // The author is set to the calling user's login.
        assertEquals("accountant", json(get(() -> ws.getImportTemplateById(second))).get("author").asText());
        // An unknown id gives 400.
        assertEquals(400, get(() -> ws.getImportTemplateById(new ObjectId().toHexString())).status());

        // After second becomes the default, the defaults list holds it and no longer holds first:
        // a type keeps a single default.
        ok(call(accountant(), "PUT", Json.newObject().put("id", second), ws::changeImportTemplateDefault));
        String defaults = json(get(ws::getDefaultImportTemplates)).toString();
        assertTrue(defaults.contains(second));
        assertFalse(defaults.contains(first));
        // An empty id is refused with 400.
        assertEquals(400, call(accountant(), "PUT", Json.newObject().put("id", ""), ws::changeImportTemplateDefault).status());

        ok(get(() -> ws.deleteImportTemplate(first)));
        assertEquals(1, json(get(() -> ws.getImportTemplates(type))).size());
    }

    @Test
    public void exportTemplates() {
        // Unique type so the list counts only these two templates.
        String type = "TYPE" + new ObjectId();
        String first = json(post("{\"name\": \"a\", \"type\": \"" + type + "\", \"template\": \"{{bundleId}}\"}", ws::editExportTemplate))
                .get("id").asText();
        String second = json(post("{\"name\": \"b\", \"type\": \"" + type + "\", \"template\": \"{{buyerID}}\"}", ws::editExportTemplate))
                .get("id").asText();
        assertEquals(2, json(get(() -> ws.getExportTemplates(type))).size());

        // Setting first and then second as default leaves only second as the default.
        ok(call(accountant(), "PUT", Json.newObject().put("id", first), ws::changeExportTemplateDefault));
        ok(call(accountant(), "PUT", Json.newObject().put("id", second), ws::changeExportTemplateDefault));
        assertEquals(second, json(get(ws::getDefaultExportTemplate)).get("id").asText());
        // A body without an id is refused with 400.
        assertEquals(400, call(accountant(), "PUT", Json.newObject(), ws::changeExportTemplateDefault).status());

        // Deleting the non-default template leaves second, still marked default.
        ok(get(() -> ws.deleteExportTemplate(first)));
        JsonNode left = json(get(() -> ws.getExportTemplates(type)));
        assertEquals(1, left.size());
        assertTrue(left.get(0).get("defaultTemplate").asBoolean());
    }

    @Test
    public void bundles() {
        // doc[0] is used as the document id and doc[1] as its buyer id.
        String[] doc = WSInvoicesAccountingTest.document(true);
        String buyer = doc[1];
        // context carries buyerId, ledger and financialPeriod, and is the body later posted to
        // getCurrentBundle.
        ObjectNode context = Json.newObject().put("buyerId", buyer);
        context.set("ledger", json(post("{\"buyerID\": \"" + buyer + "\", \"code\": \"HA\", \"ledgerType\": \"PURCHASE\"}", ws::editLedger)));
        // The period ends 43200000 ms (12 hours) after the epoch, which the export prints as
        // 01/01/1970.
        context.set("financialPeriod", json(post("{\"buyerID\": \"" + buyer + "\", \"startDate\": 0, \"endDate\": 43200000}", ws::editFinancialPeriod)));
        ObjectNode entry = WSInvoicesAccountingTest.entry(doc);
        entry.set("ledger", context.get("ledger"));
        entry.set("financialPeriod", context.get("financialPeriod"));
        ((ObjectNode) entry.get("lineAccountEntries").get(0)).put("label", "R&D <1>");
        // One validation gives one unexported entry for this buyer; the global count is only
        // checked to be at least 1, since other tests may leave entries.
        WSInvoicesAccountingTest.valide(accountant(), doc[0], WSInvoicesAccountingTest.validation(doc, entry));
        OBObjectID buyerId = new OBObjectID().bind("buyerId", buyer);
        assertEquals("1", TestApp.body(get(() -> ws.getNbUnexportedEntriesFromBuyer(buyerId))));
        assertTrue(Long.parseLong(TestApp.body(get(ws::getNbUnexportedEntries))) >= 1);

        // getCurrentBundle gathers the buyer's entry; its id is kept for the delete checks at the
        // end.
        JsonNode bundle = json(call(accountant(), "POST", context, ws::getCurrentBundle));
        String bundleId = bundle.get("id").asText();
        String entryId = bundle.get("accountEntries").get(0).get("id").asText();
        assertEquals(bundleId, json(post("{\"buyerId\": \"" + buyer + "\", \"state\": \"WAITING\", \"limit\": 5}", ws::getBundles))
                .get(0).get("id").asText());
        // A query without buyerId is refused with 400.
        assertEquals(400, post("{\"state\": \"SENT\"}", ws::getBundles).status());

        // The header line prints ledger code and period end; then one line per entry line as
        // account;label;debit;credit.
        String template = json(post("{\"name\": \"lines\", \"type\": \"TEST\", \"template\": \"{{ledgerCode}} {{periodEndDate}}\\n"
                + "{{#entries}}{{#lines}}{{account}};{{label}};{{debit}};{{credit}}\\n{{/lines}}{{/entries}}\"}", ws::editExportTemplate))
                .get("id").asText();
        String export = TestApp.body(post("{\"bundleId\": \"" + bundleId + "\", \"exportTemplateId\": \"" + template + "\"}",
                ws::exportBundle));
        // Amounts use a decimal comma with two places; the lines balance: 100,00 + 20,00 debit =
        // 120,00 credit.
        assertEquals("HA 01/01/1970\n401;R&D <1>;0,00;120,00\n607;;100,00;0,00\n44566;;20,00;0,00\n", export);
        assertEquals(400, post("{\"bundleId\": \"\"}", ws::exportBundle).status());

        // A failed export flags the bundle exportFailed, and it is still the current bundle. A
        // later success sets EXPORTED and the buyer's unexported count drops to 0.
        ok(post("{\"bundleId\": \"" + bundleId + "\"}", ws::exportBundleFailed));
        assertTrue(json(call(accountant(), "POST", context, ws::getCurrentBundle)).get("exportFailed").asBoolean());
        ok(post("{\"bundleId\": \"" + bundleId + "\"}", ws::exportBundleSuccess));
        assertEquals("EXPORTED", json(post("{\"buyerId\": \"" + buyer + "\"}", ws::getBundles)).get(0).get("state").asText());
        assertEquals("0", TestApp.body(get(() -> ws.getNbUnexportedEntriesFromBuyer(buyerId))));
        // An unknown bundle id is refused with 400.
        assertEquals(400, post("{\"bundleId\": \"" + new ObjectId() + "\"}", ws::exportBundleSuccess).status());

        String ids = "{\"ids\": [\"" + entryId + "\"]}";
        // Deleting an entry that belongs to an exported bundle ends in 500.
        assertEquals(500, call(accountant(), "PUT", Json.parse(ids), ws::deleteAccountEntries).status());
        ok(get(() -> ws.deleteBundle(bundleId)));
        assertEquals(0, json(post("{\"buyerId\": \"" + buyer + "\"}", ws::getBundles)).size());

        // Validating again makes a new entry. Deleting that entry by id leaves the unexported
        // count at 0, and the last entry is again the first one, which outlived deleteBundle.
        WSInvoicesAccountingTest.valide(accountant(), doc[0], WSInvoicesAccountingTest.validation(doc, entry));
        String newEntry = WSInvoicesAccountingTest.lastEntry(doc[0]).getId();
        ok(call(accountant(), "PUT", Json.parse(ids.replace(entryId, newEntry)), ws::deleteAccountEntries));
        assertEquals("0", TestApp.body(get(() -> ws.getNbUnexportedEntriesFromBuyer(buyerId))));
        assertEquals(entryId, WSInvoicesAccountingTest.lastEntry(doc[0]).getId());
    }
}
