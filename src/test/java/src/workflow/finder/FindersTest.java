/*
 * Creates buyers and third parts from JSON through the services, then checks which buyer and third
 * part the finders pick. Documents are built in two ways: a rendered PNG goes through a full
 * AppWorkflow capture, and a synthetic recognised page is passed to a finder directly, with no OCR
 * involved. page lays words on a fixed grid, and findThirdPart calls ThirdPartFinder with an
 * INVOICE bean and the buyer as reloaded from the service. The tests cover capture with two
 * candidate buyers, the buyer finder's rules, similarity scores, excluded infos, keyword fallback
 * and third parts shared between buyers.
 */
package src.workflow.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.Keyword;
import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.services.KeywordCorporateService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.template.DocumentType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;

import play.libs.Json;

import src.console.AppWorkflow;

import testutil.TestApp;

/**
 * Buyer and third part finding during capture, and the rules the finders rest on.
 */
public class FindersTest {

    /**
     * JUnit 4 creates one test instance per test, so these services are injected again for each
     * test.
     */
    private final BuyerService buyers = TestApp.inject(BuyerService.class);
    private final ThirdPartService thirdParts = TestApp.inject(ThirdPartService.class);

    /**
     * The JSON field names map onto Buyer properties; the saved instance is returned so tests can
     * use its id.
     */
    private Buyer buyer(final String pJson) throws Exception {
        final Buyer buyer = Json.fromJson(Json.parse(pJson), Buyer.class);
        buyers.addEditBuyer(buyer, null);
        return buyer;
    }

    private ThirdPart thirdPart(final Buyer pBuyer, final String pName, final String pValues) {
        // The JSON is built by concatenation, so pName must hold no quote or backslash. pValues is
        // a comma-separated list of value objects, or "" for an empty values array. Every third
        // part made here is a SUPPLIER of pBuyer.
        return thirdParts.addThirdPart(Json.fromJson(Json.parse("{\"name\": \"" + pName + "\", \"buyerId\": \"" + pBuyer.getId()
                + "\", \"type\": \"SUPPLIER\", \"values\": [" + pValues + "]}"), ThirdPart.class));
    }

    /** A recognised one-page document, one line per text, one word per space. */
    private static RDocument page(final String... pLines) {
        final List<RLine> lines = new ArrayList<>();
        // Words are 12 units wide per character with a 12-unit gap. "Tel 0102030405" puts Tel at x
        // 10 with width 36 and the number at x 58 with width 120, leaving x at 190 for the line
        // width. Line i sits at y 10 + 30i with height 20.
        for (int i = 0; i < pLines.length; i++) {
            final List<RWord> words = new ArrayList<>();
            int x = 10;
            for (String word : pLines[i].split(" ")) {
                words.add(new RWord(word, new Rectangle(x, 10 + 30 * i, 12 * word.length(), 20)));
                x += 12 * word.length() + 12;
            }
            lines.add(new RLine(new Rectangle(10, 10 + 30 * i, x, 20), words));
        }
        final RDocument document = new RDocument(new Rectangle(0, 0, 1240, 1754), null, 1);
        // The page text is the lines joined by newlines, so text search and word boxes describe
        // the same content.
        document.addNewRPage(new RPage(1, new Rectangle(0, 0, 1240, 1754), lines, String.join("\n", pLines), 0));
        return document;
    }

    /** Runs the third part finder as the interpretation does, on an invoice of that buyer. */
    private DocumentBean findThirdPart(final Buyer pBuyer, final RDocument pDocument) {
        final DocumentBean bean = new DocumentBean();
        bean.setDocumentType(DocumentType.INVOICE);
        bean.setBuyer(pBuyer);
        // The bean holds the passed buyer, but the finder gets the buyer reloaded by id, so it
        // sees what was saved, such as keywords added when third parts were created.
        TestApp.inject(ThirdPartFinder.class).apply(pDocument, bean, buyers.getBuyerByID(pBuyer.getId()));
        return bean;
    }

    private static String value(final DocumentBean pBean, final String pId) {
        // Returns the first detected value with that id, or null if there is none; "" means a
        // value that was detected as empty.
        return pBean.getDetectedThirdPart().getValues().stream().filter(v -> v.getId().equals(pId)).map(DetectedValueInfo::getValue)
                .findFirst().orElse(null);
    }

    @Test
    public void captureFindsTheSecondBuyerAndTheThirdPartByItsVatNumber() throws Exception {
        final Buyer first = buyer("{\"name\": \"Alpha Distribution\", \"address\": \"12 avenue Foch\", \"zipCode\": \"75008\", \"city\": \"Paris\"}");
        final Buyer second = buyer("{\"name\": \"Beta Industries\", \"address\": \"42 rue des Lilas\", \"zipCode\": \"69003\", \"city\": \"Lyon\"}");
        final ThirdPart acme = thirdPart(second, "ACME FOURNITURES", "{\"id\": \"VAT_NUMBER\", \"value\": \"FR12 345678901\"}");

        // A white page at the size used by page(), with lines drawn 60 apart from y 120. Empty
        // strings leave blank lines, and the block naming the second buyer's name, address and
        // city is what should make it the one chosen.
        final BufferedImage image = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1240, 1754);
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 30));
        final String[] lines = {"ACME FOURNITURES SARL", "TVA FR12 345 678 901", "", "BETA INDUSTRIES", "42 rue des Lilas", "69003 Lyon", "",
            "FACTURE N 2024-001"};
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 100, 120 + 60 * i);
        }
        final File file = File.createTempFile("parties-invoice", ".png");
        ImageIO.write(image, "png", file);

        // With two candidates, the buyer finder has to read the page to choose.
        final DocumentBean bean = TestApp.inject(AppWorkflow.class).apply(file, Arrays.asList(first, second), new DocumentBean()).get(0);
        assertEquals(second.getId(), bean.getBuyer().getId());
        assertEquals(acme.getId(), bean.getThirdPart().getId());
        // The value is kept as printed, with its spaces, while the stored "FR12 345678901" is
        // spaced differently and still matches.
        assertEquals("FR12 345 678 901", value(bean, "VAT_NUMBER"));
        // IBAN is absent from the page yet still appears, as an empty value, among the seven
        // detected values.
        assertEquals("", value(bean, "IBAN"));
        assertEquals(7, bean.getDetectedThirdPart().getValues().size());
    }

    @Test
    public void buyerFinderChoosesOnlyOnAMatch() throws Exception {
        final Buyer first = buyer("{\"name\": \"Gamma Conseil\", \"address\": \"3 place Bellecour\", \"zipCode\": \"69002\", \"city\": \"Lyon\"}");
        final Buyer second = buyer("{\"name\": \"Omega Transports\", \"address\": \"8 quai de la Loire\", \"zipCode\": \"44000\", \"city\": \"Nantes\"}");
        final BuyerFinder finder = TestApp.inject(BuyerFinder.class);
        final DocumentBean bean = new DocumentBean();
        // nothing alike, as a zip code must be near exact (44001 is not 44000): no buyer, the bean is left as it was
        assertNull(finder.apply(page("Lorem ipsum dolor", "44001"), bean, Arrays.asList(first, second)));
        assertNull(bean.getBuyer());
        // a single candidate is taken without reading the document
        assertEquals(second.getId(), finder.apply(null, bean, Collections.singletonList(second)).getId());
        // Besides returning the buyer, the finder also sets it on the bean.
        assertEquals(second.getId(), bean.getBuyer().getId());
    }

    @Test
    public void similarityAndValueScoreThresholds() throws Exception {
        final SimilarityService similarity = TestApp.inject(SimilarityService.class);
        assertEquals(1d, similarity.calculateTextSimilarity("acme", "acme"), 0);
        // These values fit 1 minus the edit distance over the longer length: kitten to sitting is
        // 3 edits over 7 characters, about 0.571. A null text gives 0.
        assertEquals(1d - 3d / 7, similarity.calculateTextSimilarity("kitten", "sitting"), 1e-9);
        assertEquals(0d, similarity.calculateTextSimilarity(null, "acme"), 0);

        // near misses (0.71 and 0.69) count for nothing: 1 for B against 1 + 0.86 for A
        final Buyer buyer = buyer("{\"name\": \"Parties Scoring Buyer\"}");
        // A's SIRET differs from the page in 2 of its 14 digits, which gives the 0.86 counted for
        // A.
        final ThirdPart a = thirdPart(buyer, "Score A",
                "{\"id\": \"VAT_NUMBER\", \"value\": \"FR12345678901\"}, {\"id\": \"SIRET\", \"value\": \"12345678900099\"}");
        thirdPart(buyer, "Score B", "{\"id\": \"PHONE\", \"value\": \"0102030405\"}, {\"id\": \"SIRET\", \"value\": \"12345678911110\"},"
                + " {\"id\": \"VAT_NUMBER\", \"value\": \"FR12345670000\"}");
        final DocumentBean bean = findThirdPart(buyer, page("TVA FR12345678901", "SIRET 12345678900011", "Tel 0102030405"));
        assertEquals(a.getId(), bean.getThirdPart().getId());
    }

    @Test
    public void excludedInfosAreNotSearched() throws Exception {
        // The buyer's own info line is excluded, so the VAT number on the page is not matched to
        // the third part holding it, while the phone is still read.
        final Buyer buyer = buyer("{\"name\": \"Parties Excluding Buyer\", \"infosToExlude\": [\"TVA intracom FR99888777666\"]}");
        thirdPart(buyer, "Own VAT", "{\"id\": \"VAT_NUMBER\", \"value\": \"FR99888777666\"}");
        final DocumentBean bean = findThirdPart(buyer, page("TVA FR99888777666", "Tel 0102030405"));
        assertTrue(bean.getThirdPart().knowIfEmpty());
        assertEquals("", value(bean, "VAT_NUMBER"));
        assertEquals("0102030405", value(bean, "PHONE"));
    }

    @Test
    public void keywordsFindTheThirdPartWhenNoValueDoes() throws Exception {
        final Buyer buyer = buyer("{\"name\": \"Parties Keyword Buyer\"}");
        // added as a user adds them, their NAME values become the buyer's keywords
        final ThirdPart kappa = thirdPart(buyer, "Kappa", "{\"id\": \"NAME\", \"value\": \"Kappa Logistique\"}");
        final ThirdPart lambda = thirdPart(buyer, "Lambda", "{\"id\": \"NAME\", \"value\": \"Lambda Transports\"}");
        // The page prints the name in capitals, yet it matches the keyword "Kappa Logistique".
        final DocumentBean bean = findThirdPart(buyer, page("KAPPA LOGISTIQUE", "Tel 0601020304"));
        assertEquals(kappa.getId(), bean.getThirdPart().getId());
        // This buyer is not sharable, so no shared third part is reported.
        assertNull(bean.getSharedThirdPart());
        // a deleted third part's keywords go, an edited one's are replaced
        thirdParts.removeThirdPart(kappa.getId());
        lambda.getValues().get(0).setValue("Lambda Fret");
        thirdParts.saveThirdPart(lambda);
        // After the removal and the edit, "Lambda Fret" is the only keyword left for the buyer.
        assertEquals(Collections.singletonList("Lambda Fret"), TestApp.inject(KeywordCorporateService.class).getKeywordsByBuyerId(buyer.getId())
                .getKeywords().stream().map(Keyword::getValue).collect(Collectors.toList()));
    }

    @Test
    public void sharedThirdPartsAreSuggestedToSharingBuyers() throws Exception {
        final Buyer other = buyer("{\"name\": \"Parties Sharing Other\", \"thirdPartSharable\": true}");
        final Buyer sharing = buyer("{\"name\": \"Parties Sharer\", \"thirdPartSharable\": true}");
        final ThirdPart shared = thirdPart(other, "Delta Services", "{\"id\": \"VAT_NUMBER\", \"value\": \"FR77111222333\"}");
        // The buyer's own third part has no values, and its name differs by one letter from the
        // other buyer's "Delta Services".
        final ThirdPart own = thirdPart(sharing, "Delta Service", "");
        final DocumentBean bean = findThirdPart(sharing, page("TVA FR77111222333"));
        // Only the other buyer's third part holds the VAT number, so this buyer's own third part
        // stays empty. The shared one is reported instead, with own as its suggested counterpart.
        assertTrue(bean.getThirdPart().knowIfEmpty());
        assertEquals(shared.getId(), bean.getSharedThirdPart().getThirdPartID());
        assertEquals(own.getId(), bean.getSharedThirdPart().getSuggestedThirdPartID());
    }
}
