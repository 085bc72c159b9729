/*
 * Drives the buyer and third-part web services of WSThirdParts as the admin user, through
 * TestApp.call with optional JSON bodies, and checks each status and body. The helpers build on
 * each other: call makes the POST, ok also requires a 200 and returns the body, and buyer and
 * thirdPart use ok to create records whose ids later calls need. Each test first creates its own
 * buyer under a distinct name, so the tests share no records. The tests cover buyer editing and
 * folder watching, third-part paging and autocomplete, resets of customised index zones, and the
 * sharing and unsharing of templates between two third parts.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.document.builder.ExtractorZoneType;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import models.request.OBObjectID;

import org.bson.types.ObjectId;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;

import testutil.TestApp;

/**
 * Buyers, third parts, customised index zones and shared templates through WSThirdParts, behind the licence check.
 */
public class WSThirdPartsTest {

    /**
     * Both fields are built for each test instance, so every test method gets a controller and the
     * admin user from the running TestApp.
     */
    private final WSThirdParts ws = TestApp.inject(WSThirdParts.class);
    private final User admin = TestApp.user("admin");

    /**
     * A null body leaves the request without JSON, which the GET-style actions below expect.
     */
    private Result call(final String pJson, final Supplier<Result> pAction) {
        final Http.RequestBuilder request = new Http.RequestBuilder().method("POST");
        return TestApp.call(pJson == null ? request : request.bodyJson(Json.parse(pJson)), admin, pAction);
    }

    /**
     * The body is the assertion message, so a failing status shows the server's answer.
     */
    private String ok(final String pJson, final Supplier<Result> pAction) {
        final Result result = call(pJson, pAction);
        assertEquals(TestApp.body(result), 200, result.status());
        return TestApp.body(result);
    }

    /**
     * editBuyerList throws a checked OBSimilarObjectException, which a Supplier cannot throw;
     * wrapping it in IllegalStateException lets duplicate-name tests catch it and inspect the
     * cause.
     */
    private String buyer(final String pJson) {
        return ok("{\"buyer\": " + pJson + "}", () -> {
            try {
                return ws.editBuyerList();
            } catch (OBSimilarObjectException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Creates a SUPPLIER under the given buyer and returns the id field of the JSON that
     * addThirdPart sends back.
     */
    private String thirdPart(final String pBuyerId, final String pName) {
        return Json.parse(ok("{\"name\": \"" + pName + "\", \"buyerId\": \"" + pBuyerId + "\", \"type\": \"SUPPLIER\"}", ws::addThirdPart))
                .get("id").asText();
    }

    @Test
    public void buyers() throws Exception {
        // The temp folder already holds one file before the buyer is saved, so the move into
        // process/ can only come from the folder watch started by the edit.
        final File input = Files.createTempDirectory("parties-input").toFile();
        Files.write(new File(input, "scan.pdf").toPath(), new byte[] {1});
        final String id = buyer("{\"name\": \"Parties Buyer\", \"localFolderInput\": [{\"path\": \"" + input + "\"}]}");
        // Sending the id back makes this an edit, and the same id must come back rather than a new
        // buyer.
        assertEquals(id, buyer("{\"id\": \"" + id + "\", \"name\": \"Parties Buyer Edited\", \"localFolderInput\": [{\"path\": \"" + input + "\"}]}"));
        // the new folder is watched: the file already there is taken into its process folder
        final File taken = new File(input, "process/scan.pdf");
        // Polls for at most 100 × 100 ms, about ten seconds, because the watcher moves the file
        // asynchronously.
        for (int i = 0; i < 100 && !taken.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(taken.exists());

        assertEquals("Parties Buyer Edited", Json.parse(ok(null, () -> ws.getBuyer(id))).get("name").asText());
        assertTrue(ok(null, ws::getBuyers).contains(id));
        assertTrue(ok(null, ws::getAllBuyers).contains(id));
        // A body without a buyer key is refused with 400 rather than an exception.
        assertEquals(400, call("{\"other\": 1}", () -> {
            try {
                return ws.editBuyerList();
            } catch (OBSimilarObjectException e) {
                throw new IllegalStateException(e);
            }
        }).status());
        // The name differs from the edited buyer only in case, and the test expects the service to
        // reject it as a similar object.
        try {
            buyer("{\"name\": \"parties buyer edited\"}");
            throw new AssertionError("a second buyer of the same name");
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof OBSimilarObjectException);
        }

        assertEquals("OK", ok(null, () -> ws.deleteBuyer(id)));
        // Deleting the same buyer again is an error, and it reaches the client as a 500.
        assertEquals(500, call(null, () -> ws.deleteBuyer(id)).status());
    }

    @Test
    public void thirdParts() {
        final String buyerId = buyer("{\"name\": \"Parties Third Part Buyer\"}");
        final String acme = thirdPart(buyerId, "Acme Outils");
        // Three entries go in at once; the middle one has only an empty name and no buyer or type,
        // so the paging below finds just three suppliers: Acme Outils, Big Acme and Zeta.
        ok("[{\"name\": \"Big Acme\", \"buyerId\": \"" + buyerId + "\", \"type\": \"SUPPLIER\"}, {\"name\": \"\"},"
                + " {\"name\": \"Zeta\", \"buyerId\": \"" + buyerId + "\", \"type\": \"SUPPLIER\"}]", ws::addThirdParts);
        // A single third part without a name fails with 500.
        assertEquals(500, call("{\"buyerId\": \"" + buyerId + "\"}", ws::addThirdPart).status());

        // The page size is "2" and the page index starts at "0", so page 0 holds two names and
        // page 1 holds the third one left over.
        final JsonNode page0 = Json.parse(ok(null, () -> ws.getThirdPartByBuyer(buyerId, "2", "0", "SUPPLIER")));
        final JsonNode page1 = Json.parse(ok(null, () -> ws.getThirdPartByBuyer(buyerId, "2", "1", "SUPPLIER")));
        // Page 0 is expected in name order: "Acme Outils" before "Big Acme".
        assertEquals("Acme Outils", page0.get(0).get("name").asText());
        assertEquals("Big Acme", page0.get(1).get("name").asText());
        assertEquals(1, page1.size());
        // A page size that is not a number gives 500.
        assertEquals(500, call(null, () -> ws.getThirdPartByBuyer(buyerId, "two", "0", "SUPPLIER")).status());

        // getThirdPart takes its id through an OBObjectID bound under the key thirdPartID.
        final OBObjectID objectID = new OBObjectID().bind("thirdPartID", acme);
        assertEquals("Acme Outils", Json.parse(ok(null, () -> ws.getThirdPart(objectID))).get("name").asText());
        // A well-formed id that matches no third part gives 400.
        assertEquals(400, call(null, () -> ws.getThirdPart(new OBObjectID().bind("thirdPartID", new ObjectId().toString()))).status());
        // Deletion answers 200 both times; the body is "OK" when a record was removed and "KO"
        // when none was left.
        assertEquals("OK", ok(null, () -> ws.deleteThirdPart(acme)));
        assertEquals("KO", ok(null, () -> ws.deleteThirdPart(acme)));
    }

    @Test
    public void autocomplete() {
        final String buyerId = buyer("{\"name\": \"Parties Autocomplete Buyer\"}");
        thirdPart(buyerId, "Acme Outils");
        thirdPart(buyerId, "Big ACME");
        // Matching ignores case; with START_WITH, "acm" matches only "Acme Outils", while "Big
        // ACME" does not start with it.
        assertEquals(1, Json.parse(ok(null, () -> ws.getThirdPartAutocomplete(buyerId, "acm", "10", "START_WITH", "INVOICE"))).size());
        // CONTAINS finds "acme" inside both names, and the limit of "10" lets both through.
        assertEquals(2, Json.parse(ok(null, () -> ws.getThirdPartAutocomplete(buyerId, "acme", "10", "CONTAINS", "INVOICE"))).size());
        // A limit of "1" cuts the same two matches down to one.
        assertEquals(1, Json.parse(ok(null, () -> ws.getThirdPartAutocomplete(buyerId, "acme", "1", "CONTAINS", "INVOICE"))).size());
        // An unrecognised mode gives the same single match as START_WITH here.
        assertEquals(1, Json.parse(ok(null, () -> ws.getThirdPartAutocomplete(buyerId, "acm", "10", "UNKNOWN", "INVOICE"))).size());
        // An unknown document type, or an empty buyer id on the next line, makes the call fail
        // with 500.
        assertEquals(500, call(null, () -> ws.getThirdPartAutocomplete(buyerId, "acm", "10", "START_WITH", "NO_TYPE")).status());
        assertEquals(500, call(null, () -> ws.getThirdPartAutocomplete("", "acm", "10", "START_WITH", "INVOICE")).status());
    }

    @Test
    public void customizedIndexZones() {
        final String thirdPart = thirdPart(buyer("{\"name\": \"Parties Zones Buyer\"}"), "Zoned");
        // Two indexes get zones, so resetting one of them still leaves the other for the full
        // reset.
        final String parent = zone(thirdPart, "INVOICE_NUMBER");
        zone(thirdPart, "INVOICE_DATE");
        // The first reset of INVOICE_NUMBER answers OK; a second reset finds nothing customised
        // for it and gives 500, as does an empty index name.
        assertEquals("OK", ok(null, () -> ws.resetOneCustomizedIndexZone(thirdPart, "INVOICE_NUMBER", parent)));
        assertEquals(500, call(null, () -> ws.resetOneCustomizedIndexZone(thirdPart, "INVOICE_NUMBER", parent)).status());
        assertEquals(500, call(null, () -> ws.resetOneCustomizedIndexZone(thirdPart, "", parent)).status());
        // The full reset clears the remaining INVOICE_DATE zone; once nothing is left, a second
        // full reset gives 500.
        assertEquals("OK", ok(null, () -> ws.resetCustomizedIndexZone(thirdPart, parent)));
        assertEquals(500, call(null, () -> ws.resetCustomizedIndexZone(thirdPart, parent)).status());
    }

    /** Sets a value zone on the third part's invoice template, as the validation console does; gives the parent id. */
    private String zone(final String pThirdPart, final String pIndex) {
        final TemplateLoader loader = TestApp.inject(TemplateLoader.class);
        // The parent is the generic invoice template's parent id, which both the zone setter and
        // the reset calls use as the key.
        final String parent = loader.loadDefaultIndexesGenericTemplateByType(DocumentType.INVOICE).getParentID();
        // The rectangle "10,10,200,30" is a VALUE zone on page "1", saved on behalf of the admin
        // user.
        loader.SetIndexZoneParamsForIndex(pThirdPart, parent, pIndex, "10,10,200,30", ExtractorZoneType.VALUE, "1", admin);
        return parent;
    }

    @Test
    public void sharedTemplates() {
        final String buyerId = buyer("{\"name\": \"Parties Sharing Buyer\"}");
        // The two names differ by one letter, which lets the sharing search below propose the
        // second third part's template for the first.
        final String first = thirdPart(buyerId, "Sharing Fournitures");
        final String second = thirdPart(buyerId, "Sharing Fourniture");
        final String parent = zone(first, "INVOICE_NUMBER");
        zone(second, "INVOICE_NUMBER");
        final AssociatedTemplateService templates = TestApp.inject(AssociatedTemplateService.class);
        // Setting a zone gives each third part its own template under the parent, and these two
        // ids are what the sharing calls work on.
        final String main = templates.loadIndexesByThirdPart(first, parent).getId();
        final String merged = templates.loadIndexesByThirdPart(second, parent).getId();

        // Before any merge, the main template is not shared.
        assertEquals("false", ok(null, () -> ws.checkifShared(main)));
        // The search is limited to one result and is expected to offer the other third part's
        // template as the match.
        final JsonNode suggested = Json.parse(ok("{\"thirdPartName\": \"Sharing Fournitures\", \"limit\": 1, \"idParentTemplate\": \""
                + parent + "\", \"templateID\": \"" + main + "\"}", ws::getSharedTemplate));
        assertEquals(merged, suggested.get(0).get("id").asText());
        // Without templateID and limit, the search is refused with 400.
        assertEquals(400, call("{\"thirdPartName\": \"Sharing\", \"idParentTemplate\": \"" + parent + "\"}", ws::getSharedTemplate).status());

        // A successful merge returns the id of the main template, which then reports itself as
        // shared.
        assertEquals(main, ok("{\"mainTemplateId\": \"" + main + "\", \"templateToMerge\": \"" + merged + "\"}", ws::shareTemplates));
        assertEquals("true", ok(null, () -> ws.checkifShared(main)));
        // A merge request that lacks templateToMerge gives 400.
        assertEquals(400, call("{\"mainTemplateId\": \"" + main + "\"}", ws::shareTemplates).status());

        // Unsharing returns a new non-empty template id for the second third part, and that id is
        // what loading its template then yields, while the main template is no longer shared.
        final String own = ok("{\"thirdPartID\": \"" + second + "\", \"sharedTemplateID\": \"" + main + "\"}", ws::unshareTemplates);
        assertNotEquals("", own);
        assertFalse(Boolean.parseBoolean(ok(null, () -> ws.checkifShared(main))));
        assertEquals(own, templates.loadIndexesByThirdPart(second, parent).getId());
    }
}
