/*
 * Calls the WSTemplate and WSThirdPartTemplate actions directly inside an admin request, then
 * reads the stored templates back through TemplateLoader and AssociatedTemplateService to check
 * what changed. Templates come in layers: a generic template under the GENERIC owner, a buyer's
 * copy of it, and a third part's copy, and each edit, add or remove call is aimed at one layer or
 * at all of them. Calls aimed at ALL run in the background behind the loader's progression
 * indicator, so the tests wait on it with waitUpdates before checking. call turns any exception
 * from an action into an IllegalStateException, and failure unwraps it, so an error can be seen
 * either as a status or as the exception itself.
 */
package controllers.ws.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.ExtractorZoneType;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.fasterxml.jackson.databind.JsonNode;

import controllers.WSInvoices;

import java.util.Map;

import models.request.OBObjectID;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import testutil.TestApp;

/**
 * The template web services, called as the authentication action leaves them on OK.
 */
public class WSTemplateTest {

    /**
     * Owner id that stands for the generic layer wherever a buyerID or owner is expected.
     */
    private static final String GENERIC = "CAPTURE_GENERIC_CONSTANT";

    private final WSTemplate ws = TestApp.inject(WSTemplate.class);
    private final TemplateLoader loader = TestApp.inject(TemplateLoader.class);
    private final BuyerService buyers = TestApp.inject(BuyerService.class);
    private final AssociatedTemplateService associated = TestApp.inject(AssociatedTemplateService.class);

    /**
     * Unlike Supplier, this interface lets the action throw checked exceptions, which call then
     * wraps.
     */
    private interface Call {
        Result run() throws Exception;
    }

    /**
     * A String body is parsed as JSON text, and any other object is turned into JSON by Jackson,
     * so both raw strings and Maps or Templates can be sent.
     */
    private static Result call(final Object pBody, final Call pAction) {
        final Http.RequestBuilder request = new Http.RequestBuilder().method("POST");
        if (pBody != null) {
            request.bodyJson(pBody instanceof String ? Json.parse((String) pBody) : Json.toJson(pBody));
        }
        return TestApp.call(request, TestApp.user("admin"), () -> {
            try {
                return pAction.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Returns the exception the action threw; if the call returns normally, the test fails with
     * "no failure".
     */
    private static Throwable failure(final Object pBody, final Call pAction) {
        try {
            call(pBody, pAction);
        } catch (IllegalStateException e) {
            return e.getCause();
        }
        throw new AssertionError("no failure");
    }

    private static JsonNode json(final Result pResult) {
        assertEquals(200, pResult.status());
        return Json.parse(TestApp.body(pResult));
    }

    /**
     * A buyer gets templates only once completeTemplatesBuyer has run after the save, as the fresh
     * buyer in indexTemplates shows.
     */
    private Buyer buyer(final String pName) {
        final Buyer buyer = new Buyer();
        buyer.setName(pName);
        buyers.editBuyer(buyer);
        buyers.completeTemplatesBuyer(buyer);
        return buyer;
    }

    private ThirdPart thirdPart(final Buyer pBuyer) {
        final ThirdPart thirdPart = new ThirdPart();
        thirdPart.setName(pBuyer.getName() + " supplier");
        thirdPart.setBuyerId(pBuyer.getId());
        TestApp.inject(ThirdPartDAO.class).save(thirdPart);
        return thirdPart;
    }

    private Template buyerTemplate(final Buyer pBuyer, final String pParentId) {
        return associated.loadIndexesByBuyer(pBuyer, pParentId);
    }

    /**
     * Waits for at most 200 × 50 ms, about ten seconds, then requires that the background update
     * has finished.
     */
    private void waitUpdates() throws InterruptedException {
        for (int i = 0; i < 200 && loader.getProgressionIndicator().isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(loader.getProgressionIndicator().isRunning());
    }

    @Test
    public void genericTemplates() {
        final Template invoice = loader.loadIndexesGenericTemplate();
        assertTrue(json(call(null, ws::getGenericTemplates)).findValuesAsText("id").contains(invoice.getId()));
        final JsonNode byType = json(call(null, () -> ws.getGenericTemplateFromDocType("INVOICE")));
        assertEquals(invoice.getId(), byType.get("parentID").asText());
        assertTrue(byType.get("extractors").findValuesAsText("id").contains("INVOICE_NUMBER"));
        // An unknown document type makes the action throw OBWSException, while an empty one comes
        // back as a 500 status.
        assertTrue(failure(null, () -> ws.getGenericTemplateFromDocType("RECEIPT")) instanceof OBWSException);
        assertEquals(500, call(null, () -> ws.getGenericTemplateFromDocType("")).status());

        // "generic" with a null parent returns the generic invoice template itself.
        assertEquals(invoice.getId(), json(call(null, () -> ws.getTemplateByThirdPart("generic", null))).get("id").asText());
        assertEquals(500, call(null, () -> ws.getTemplateByThirdPart("5c0e9d4b2f8f3a1b2c3d4e5f", invoice.getId())).status());

        final Template mine = new Template();
        mine.setName("ws-generic");
        mine.setExtractors(new java.util.ArrayList<>());
        // Runs the creation inside an admin request and ignores the result; the Template's id is
        // then set on mine.
        call(null, () -> {
            loader.createIndexTemplate(mine);
            return null;
        });
        // The JSON array sets the list of indexes to display, and the action answers "INDEXES OK".
        final Result shown = call("[{\"id\": \"TOTAL_TTC\", \"name\": \"To pay\"}]",
            () -> ws.editIndexesToDisplay(new OBObjectID().bind("templateID", mine.getId())));
        assertEquals("INDEXES OK", TestApp.body(shown));
        assertEquals("To pay", loader.loadGenericTemplate(mine.getId()).getIndexesToDisplay().get(0).getName());
        call(null, () -> ws.deleteIndexTemplate(GENERIC, mine.getId()));

        // while an update of every template runs, the generic templates can't change, until the reset
        loader.getProgressionIndicator().start(4);
        final JsonNode state = json(call(null, ws::getProgressionState));
        assertTrue(state.get("running").asBoolean());
        assertEquals(4, state.get("total").asInt());
        assertTrue(failure(Map.of("template", Map.of("name", "late"), "buyerID", GENERIC), ws::createIndexTemplate)
            instanceof OBAlreadyProcessingException);
        assertEquals(200, call(null, ws::forceResetProgression).status());
        assertFalse(json(call(null, ws::getProgressionState)).get("running").asBoolean());
    }

    @Test
    public void indexTemplates() throws Exception {
        final Buyer buyer = buyer("ws-template-buyer");
        final ThirdPart thirdPart = thirdPart(buyer);
        // a buyer that no capture has completed yet has no template
        final Buyer fresh = new Buyer();
        fresh.setName("ws-template-fresh");
        buyers.editBuyer(fresh);
        assertEquals(0, json(call(null, () -> ws.getBuyerTemplates(fresh.getId()))).size());
        // A request with no template in it is refused with 400.
        assertEquals(400, call(Map.of("buyerID", GENERIC), ws::createIndexTemplate).status());

        // a generic template, given to every buyer, made of the invoice indexes
        final String id = TestApp.body(call(Map.of("template", Map.of("name", "ws-index", "documentType", "INVOICE"), "buyerID", GENERIC),
            ws::createIndexTemplate));
        try {
            assertEquals(loader.loadIndexesGenericTemplate().getExtractors().size(), loader.loadGenericTemplate(id).getExtractors().size());
            assertEquals("ws-index", buyerTemplate(buyer, id).getName());

            final Template edited = loader.loadGenericTemplate(id);
            edited.setName("ws-index-2");
            // Renaming through editIndexTemplate also changes the buyer's copy.
            assertEquals(200, call(Map.of("template", edited, "buyerID", GENERIC), ws::editIndexTemplate).status());
            assertEquals("ws-index-2", loader.loadGenericTemplate(id).getName());
            assertEquals("ws-index-2", buyerTemplate(buyer, id).getName());

            // the buyer's own copy, edited in its list, then field by field
            final Template own = buyerTemplate(buyer, id);
            own.setAutoSend(true);
            // editTemplate answers with the saved template, so its autoSend can be read straight
            // from the reply; an empty Template gives 500.
            assertTrue(json(call(Map.of("template", own, "buyerID", buyer.getId()), ws::editTemplate)).get("autoSend").asBoolean());
            assertTrue(buyerTemplate(buyer, id).getAutoSend());
            assertEquals(500, call(Map.of("template", new Template(), "buyerID", buyer.getId()), ws::editTemplate).status());

            // updateType chooses the layer: BUYER and THIRDPART need an owner, GENERIC does not,
            // and ALL runs in the background, hence waitUpdates before checking.
            final Map<String, Object> field = Map.of("updateType", "BUYER", "owner", buyer.getId(), "templateID", id,
                "values", Map.of("name", "buyer's"));
            call(field, ws::editTemplateField);
            assertEquals("buyer's", buyerTemplate(buyer, id).getName());
            call(Map.of("updateType", "THIRDPART", "owner", thirdPart.getId(), "templateID", id, "values", Map.of("accountingEnable", true)),
                ws::editTemplateField);
            assertTrue(associated.loadIndexesByThirdPart(thirdPart.getId(), id).getAccountingEnable());
            call(Map.of("updateType", "GENERIC", "templateID", id, "values", Map.of("name", "generic")), ws::editTemplateField);
            assertEquals("generic", loader.loadGenericTemplate(id).getName());
            call(Map.of("updateType", "ALL", "templateID", id, "values", Map.of("name", "all")), ws::editTemplateField);
            waitUpdates();
            assertEquals("all", buyerTemplate(buyer, id).getName());
            assertEquals("all", associated.loadIndexesByThirdPart(thirdPart.getId(), id).getName());
            // A field that templates don't have, such as "colour", makes the action throw
            // OBWSException.
            assertTrue(failure(Map.of("updateType", "GENERIC", "owner", "", "templateID", id, "values", Map.of("colour", "red")),
                ws::editTemplateField) instanceof OBWSException);

            // resets: the buyer takes the generic template again, the third part drops its own
            call(Map.of("updateType", "BUYER", "updateID", buyer.getId(), "parentID", id), ws::resetTemplate);
            assertFalse(buyerTemplate(buyer, id).getAutoSend());
            call(Map.of("updateType", "THIRDPART", "updateID", thirdPart.getId(), "parentID", id), ws::resetTemplate);
            assertNull(associated.loadIndexesByThirdPart(thirdPart.getId(), id));
            assertEquals(400, call(Map.of("updateType", "GENERIC", "updateID", buyer.getId(), "parentID", id), ws::resetTemplate).status());

            // a template of the buyer alone
            final String ownId = TestApp.body(call(Map.of("template", Map.of("name", "own", "documentType", "INVOICE"),
                "buyerID", buyer.getId()), ws::createIndexTemplate));
            assertFalse(buyerTemplate(buyer, ownId).getExtractors().isEmpty());
            // The buyer now has three templates, counting this own one.
            assertEquals(3, json(call(null, () -> ws.getBuyerTemplates(buyer.getId()))).size());
            call(null, () -> ws.deleteIndexTemplate(buyer.getId(), ownId));
            assertNull(buyerTemplate(buyer, ownId));
        } finally {
            // Deleting the generic template in finally keeps the store clean even when an
            // assertion fails, and it also removes the buyer's copy.
            call(null, () -> ws.deleteIndexTemplate(GENERIC, id));
        }
        assertNull(loader.loadGenericTemplate(id));
        assertNull(buyerTemplate(buyer, id));
    }

    @Test
    public void addAndRemoveIndexes() throws Exception {
        final Buyer buyer = buyer("ws-index-buyer");
        final ThirdPart thirdPart = thirdPart(buyer);
        final String id = TestApp.body(call(Map.of("template", Map.of("name", "ws-indexes", "documentType", "INVOICE"), "buyerID", GENERIC),
            ws::createIndexTemplate));
        try {
            // "@type" tells Jackson which extractor class to build; %s takes the index id for each
            // scope tried below.
            final String index = "{\"@type\": \"DocIndexExtractorImpl\", \"id\": \"%s\", \"markers\": [\"Order\"]}";
            // Adding with scope "All" runs in the background, so the test waits before the other
            // calls change the same template.
            call(String.format(index, "ORDER_ALL"), () -> ws.addIndexToTemplate("All", id, "", ""));
            waitUpdates();
            call(String.format(index, "ORDER_GENERIC"), () -> ws.addIndexToTemplate("Generic", id, "", ""));
            call(String.format(index, "ORDER_BUYER"), () -> ws.addIndexToTemplate("Buyer", id, buyer.getId(), ""));
            // The last argument names the group in the third part's template that receives the new
            // index.
            call(String.format(index, "ORDER_TP"), () -> ws.addIndexToTemplate("ThirdPart", id, thirdPart.getId(), "VAT_DETAILS"));
            final Template generic = loader.loadGenericTemplate(id);
            assertNotNull(generic.getExtractorOrParentExtractorByID("ORDER_ALL"));
            assertNotNull(generic.getExtractorOrParentExtractorByID("ORDER_GENERIC"));
            // An index added for the buyer stays out of the generic template, while the buyer's
            // copy holds both ORDER_ALL and ORDER_BUYER.
            assertNull(generic.getExtractorOrParentExtractorByID("ORDER_BUYER"));
            final Template own = buyerTemplate(buyer, id);
            assertNotNull(own.getExtractorOrParentExtractorByID("ORDER_ALL"));
            assertNotNull(own.getExtractorOrParentExtractorByID("ORDER_BUYER"));
            // added to the group named as parent
            assertEquals("VAT_DETAILS", associated.loadIndexesByThirdPart(thirdPart.getId(), id).getExtractorOrParentExtractorByID("ORDER_TP").getId());
            // Adding to a template id that does not exist makes the action throw OBWSException.
            assertTrue(failure("{\"@type\": \"DocIndexExtractorImpl\", \"id\": \"X\"}", () -> ws.addIndexToTemplate("Generic", "5c0e9d4b2f8f3a1b2c3d4e5f", "", ""))
                instanceof OBWSException);

            // Removal is refused with 403 at BUYER and THIRDPART scope, and allowed at GENERIC and
            // ALL.
            assertEquals(403, call(null, () -> ws.removeIndexFromTemplate("ORDER_ALL", "BUYER", id)).status());
            assertEquals(403, call(null, () -> ws.removeIndexFromTemplate("ORDER_ALL", "THIRDPART", id)).status());
            call(null, () -> ws.removeIndexFromTemplate("ORDER_GENERIC", "GENERIC", id));
            call(null, () -> ws.removeIndexFromTemplate("ORDER_ALL", "ALL", id));
            // The ALL removal runs in the background; after it, ORDER_BUYER is still in the
            // buyer's copy, because only the buyer-scoped add put it there.
            waitUpdates();
            assertNull(loader.loadGenericTemplate(id).getExtractorOrParentExtractorByID("ORDER_GENERIC"));
            assertNull(loader.loadGenericTemplate(id).getExtractorOrParentExtractorByID("ORDER_ALL"));
            assertNull(buyerTemplate(buyer, id).getExtractorOrParentExtractorByID("ORDER_ALL"));
            assertNotNull(buyerTemplate(buyer, id).getExtractorOrParentExtractorByID("ORDER_BUYER"));
        } finally {
            call(null, () -> ws.deleteIndexTemplate(GENERIC, id));
        }
    }

    @Test
    public void thirdPartTemplates() {
        final WSThirdPartTemplate tp = TestApp.inject(WSThirdPartTemplate.class);
        // The SUPPLIER third-part template is expected to come with keywords; its id is then bound
        // under templateID for editIndex and deleteIndex.
        final JsonNode supplier = json(call(null, () -> tp.getFromThirdPartType("SUPPLIER")));
        assertTrue(supplier.get("keywords").size() > 0);
        final String id = supplier.get("id").asText();
        final OBObjectID templateId = new OBObjectID().bind("templateID", id);
        // editIndex answers with the whole template, so the new TP_TEST extractor can be found in
        // its extractors.
        final JsonNode edited = json(call("{\"@type\": \"DocIndexExtractorImpl\", \"id\": \"TP_TEST\", \"patterns\": [\"\\\\d{5}\"]}",
            () -> tp.editIndex(templateId)));
        assertTrue(edited.get("extractors").findValuesAsText("id").contains("TP_TEST"));
        call(null, () -> tp.deleteIndex(templateId, "TP_TEST"));
        // After deleteIndex, TP_TEST is gone from a fresh load of the template.
        assertFalse(json(call(null, () -> tp.getFromThirdPartType("SUPPLIER"))).get("extractors").findValuesAsText("id").contains("TP_TEST"));
    }

    @Test
    public void validateZoneSetsTheThirdPartZone() {
        final Buyer buyer = buyer("ws-zone-buyer");
        final ThirdPart thirdPart = thirdPart(buyer);
        final String parent = loader.loadIndexesGenericTemplate().getId();
        final WSInvoices invoices = TestApp.inject(WSInvoices.class);
        // The zone string is x, y, width, height: 700 plus a width of 300 gives the X2 of 1000
        // asserted below, and "1" is the page.
        call(null, () -> invoices.validateZone(thirdPart.getId(), "INVOICE_NUMBER", "700,190,300,30", "VALUE", "1", parent));
        final DocIndexExtractorImpl number = (DocIndexExtractorImpl) associated.loadIndexesByThirdPart(thirdPart, parent)
            .getExtractorOrParentExtractorByID("INVOICE_NUMBER");
        assertEquals(1000, number.getZones().get(ExtractorZoneType.VALUE).getX2(), 0.1);
        assertEquals(1, number.getZonePage());
        // Validating a zone changes only the third part's template; the buyer's copy keeps no
        // zones for the index.
        assertNull(((DocIndexExtractorImpl) buyerTemplate(buyer, parent).getExtractorOrParentExtractorByID("INVOICE_NUMBER")).getZones());
    }
}
