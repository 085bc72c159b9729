/*
 * Builds one-page invoice PDFs from coordinate tables and captures them through AppWorkflow, then
 * checks the beans that come back. The shared static buyer, french and english beans are filled
 * once by the @BeforeClass method, so every test reads them and depends on that capture. The
 * duplicate, auto-send and reinterpretation tests then capture again or re-run the invoice
 * workflow against those beans. Index values are looked up by id, or by id and row for grouped VAT
 * rows. Article lines are rendered as pipe-joined strings, so a whole table compares in one
 * assertion.
 */
package src.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.template.DocumentType;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.BeforeClass;
import org.junit.Test;

import src.console.AppWorkflow;
import testutil.TestApp;

/**
 * Capture of invoices made here, in two layouts, with the shipped generic invoice template: OCR, buyer, template,
 * extraction of the indexes, duplicates and automatic sending.
 */
public class InvoiceWorkflowTest {

    // French, each value right of its label, one VAT rate (x, y in points from the bottom, text)
    private static final Object[][] FRENCH = {
        {50, 790, "ACME Fournitures SARL"}, {350, 740, "Facture n° FA-2024-0042"}, {350, 724, "Date : 12/03/2024"},
        {50, 660, "Désignation"}, {200, 660, "Quantité"}, {270, 660, "PU HT"}, {340, 660, "Montant HT"},
        {50, 640, "Ramette papier A4"}, {200, 640, "10"}, {270, 640, "4,50"}, {340, 640, "45,00"},
        {50, 622, "Stylos bleus"}, {200, 622, "20"}, {270, 622, "1,25"}, {340, 622, "25,00"},
        {50, 604, "Classeurs"}, {200, 604, "8"}, {270, 604, "10,00"}, {340, 604, "80,00"},
        {50, 540, "Taux TVA"}, {150, 540, "Base HT"}, {250, 540, "Montant TVA"}, {50, 522, "20%"}, {150, 522, "150,00"}, {250, 522, "30,00"},
        {380, 540, "Total HT"}, {480, 540, "150,00"}, {380, 522, "Total TVA"}, {480, 522, "30,00"}, {380, 504, "Total TTC"}, {480, 504, "180,00"}};

    // English, each value under its label, two VAT rates
    private static final Object[][] ENGLISH = {
        {50, 790, "Globex Supplies Ltd"}, {50, 740, "Invoice number"}, {200, 740, "Invoice date"}, {330, 740, "Due date"},
        {50, 724, "INV-88231"}, {200, 724, "05/04/2024"}, {330, 724, "05/05/2024"},
        {50, 660, "Description"}, {200, 660, "Qty"}, {260, 660, "Unit price"}, {340, 660, "Amount"},
        {50, 640, "Printer toner"}, {200, 640, "2"}, {260, 640, "60.00"}, {340, 640, "120.00"},
        {50, 622, "Paper reams"}, {200, 622, "10"}, {260, 622, "8.00"}, {340, 622, "80.00"},
        {50, 604, "Books"}, {200, 604, "3"}, {260, 604, "20.00"}, {340, 604, "60.00"},
        {50, 540, "VAT rate"}, {130, 540, "Taxable amount"}, {250, 540, "VAT amount"},
        {50, 522, "20%"}, {130, 522, "200.00"}, {250, 522, "40.00"}, {50, 504, "5.5%"}, {130, 504, "60.00"}, {250, 504, "3.30"},
        {380, 540, "Subtotal"}, {480, 540, "260.00"}, {380, 522, "Total VAT"}, {480, 522, "43.30"}, {380, 504, "Total due"}, {480, 504, "303.30"}};

    /**
     * The duplicate test captures FRENCH again under this same buyer and expects the french bean
     * as its duplicate, so all captures of the class share it.
     */
    private static Buyer buyer;
    private static DocumentBean french;
    private static DocumentBean english;

    /**
     * JUnit 4 needs this method public and static; an exception in either capture fails every test
     * of the class.
     */
    @BeforeClass
    public static void capture() throws Exception {
        buyer = buyer("extraction-buyer");
        french = capture(FRENCH, buyer);
        english = capture(ENGLISH, buyer);
    }

    private static Buyer buyer(final String pName) {
        final Buyer newBuyer = new Buyer();
        newBuyer.setName(pName);
        // The buyer is saved before capture, and its id is what the tests later compare beans
        // against.
        TestApp.inject(BuyerService.class).editBuyer(newBuyer);
        return newBuyer;
    }

    /**
     * Each table row becomes its own text object placed at absolute coordinates, so OCR reads a
     * real laid-out page. The Integer casts hold because the tables use int literals, which
     * autobox to Integer.
     */
    private static File pdf(final Object[][] pTexts) throws Exception {
        final File file = File.createTempFile("invoice", ".pdf");
        try (PDDocument document = new PDDocument()) {
            final PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                for (final Object[] text : pTexts) {
                    // A text object is opened and closed per row because newLineAtOffset moves
                    // relative to the start of the current text object: in a single object, (50,
                    // 790) then (350, 740) would put the second text at (400, 1530).
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 11);
                    content.newLineAtOffset((Integer) text[0], (Integer) text[1]);
                    content.showText((String) text[2]);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    private static DocumentBean capture(final Object[][] pTexts, final Buyer pBuyer) throws Exception {
        final File file = pdf(pTexts);
        // A fresh bean without a document number is passed, and only the first bean of the
        // returned list is kept.
        return TestApp.inject(AppWorkflow.class).apply(file, Collections.singletonList(pBuyer), new DocumentBean()).get(0);
    }

    /** The value of a root index, of a group row: "ID#row". */
    private static IndexInfo info(final DocumentBean pBean, final String pKey) {
        // For a plain key such as "DUE_DATE", only the id is compared and the first match wins.
        // For "VAT_RATE#2", id + "#" + row must equal the key, which selects the second row.
        // Returns null when nothing matches.
        return pBean.getFlatDocumentIndexes().getIndexInfosFilter().stream()
            .filter(i -> pKey.equals(i.getId() + (pKey.contains("#") ? "#" + i.getIdUnit() : "")))
            .findFirst().orElse(null);
    }

    private static void assertValues(final DocumentBean pBean, final String... pExpected) {
        for (final String expected : pExpected) {
            // The assertion compares whole "key=value" strings, so a failure names the key, and a
            // missing index reads "key=null".
            final String[] keyValue = expected.split("=");
            final IndexInfo found = info(pBean, keyValue[0]);
            assertEquals(expected, keyValue[0] + "=" + (found == null ? null : found.getValue().getText()));
        }
    }

    /** The article lines, in their order: "description|quantity|unit price|amount". */
    private static List<String> articleLines(final DocumentBean pBean) {
        // Sorting by row number makes the comparison independent of list order; a field missing
        // from a line shows as the text null in the joined string.
        return pBean.getFlatDocumentIndexes().getArticleLines().stream().sorted(Comparator.comparingInt(ArticleLineInfo::getIdUnit))
            .map(l -> String.join("|", text(l, "ART_DESCRIPTION"), text(l, "ART_QUANTITY"), text(l, "ART_UNIT_PRICE"), text(l, "ART_AMOUNT")))
            .collect(Collectors.toList());
    }

    private static String text(final ArticleLineInfo pLine, final String pId) {
        return pLine.getIndexInfoByID(pId) == null ? null : pLine.getIndexInfoByID(pId).getValue().getText();
    }

    @Test
    public void extractsTheIndexesOfBothLayouts() {
        assertEquals(DocumentType.INVOICE, french.getDocumentType());
        // Amounts are expected as "150.00" although the page prints "150,00", so normalised values
        // are compared, not raw text. VAT_RATE without a row suffix takes the only row of the
        // French VAT table.
        assertValues(french, "INVOICE_NUMBER=FA-2024-0042", "INVOICE_DATE=12/03/2024", "TOTAL_HT=150.00", "TOTAL_TVA=30.00",
            "TOTAL_TTC=180.00", "VAT_RATE=20.00", "VAT_BASE=150.00", "VAT_AMOUNT=30.00", "DUE_DATE=12/03/2024", "CURRENCY=EUR",
            "ENTRY_LABEL=FA-2024-0042 / 12/03/2024");
        // no due date on the page: the default value reads the invoice date
        assertEquals(IndexInfoSource.DEFAULT_VALUE, info(french, "DUE_DATE").getSource());
        // ENTRY_LABEL is the invoice number and date joined by " / ", so it comes from a script
        // rather than the page.
        assertEquals(IndexInfoSource.SCRIPTED, info(french, "ENTRY_LABEL").getSource());
        // a script at the root gives a value outside any row
        assertEquals(0, info(french, "ENTRY_LABEL").getIdUnit());
        // The unit prices are checked in dot form, for example "4,50" read as "4.50", and rows
        // follow the page from top to bottom.
        assertEquals(List.of("Ramette papier A4|10|4.50|45.00", "Stylos bleus|20|1.25|25.00", "Classeurs|8|10.00|80.00"), articleLines(french));

        // The English page has two VAT rows, so the suffix tells them apart: #1 is the 20% line
        // and #2 the 5.5% line, in page order.
        assertValues(english, "INVOICE_NUMBER=INV-88231", "INVOICE_DATE=05/04/2024", "DUE_DATE=05/05/2024", "TOTAL_HT=260.00",
            "TOTAL_TVA=43.30", "TOTAL_TTC=303.30", "VAT_RATE#1=20.00", "VAT_BASE#1=200.00", "VAT_AMOUNT#1=40.00",
            "VAT_RATE#2=5.50", "VAT_BASE#2=60.00", "VAT_AMOUNT#2=3.30");
        // This page prints "Due date", so the value is read from it, unlike the French default.
        assertEquals(IndexInfoSource.EXTRACTED, info(english, "DUE_DATE").getSource());
        assertEquals(List.of("Printer toner|2|60.00|120.00", "Paper reams|10|8.00|80.00", "Books|3|20.00|60.00"), articleLines(english));
        assertFalse(french.isDuplicated() || english.isDuplicated());
    }

    @Test
    public void secondIdenticalInvoiceIsDuplicated() throws Exception {
        // Same table and same buyer as the class capture, so only the french bean's id is expected
        // as the duplicate.
        final DocumentBean again = capture(FRENCH, buyer);
        assertTrue(again.isDuplicated());
        assertEquals(List.of(french.getId()), again.getDuplicatedId());
    }

    @Test
    public void completeInvoiceOfAnAutoSendTemplateIsSent() throws Exception {
        final File output = new File(TestApp.get().config().getString("tools.outputFolder.path"));
        // The class buyer's capture of this same invoice wrote nothing to the output folder, which
        // makes the file found below attributable to auto-send.
        assertFalse(new File(output, english.getFilename()).exists());
        final Buyer sender = buyer("autosend-buyer");
        final BuyerService buyers = TestApp.inject(BuyerService.class);
        buyers.completeTemplatesBuyer(sender);
        // The first template of the newly completed buyer is switched to auto-send and saved
        // before capture, so the capture sees the change.
        sender.getDetailsTemplates().get(0).setAutoSend(true);
        buyers.editBuyer(sender);
        final File sent = new File(output, capture(ENGLISH, sender).getFilename());
        // delete() returns true only if the sent file existed; removing it also keeps the check at
        // the top of this test valid on the next run.
        assertTrue(sent.delete());
    }

    @Test
    public void templateChangeTriggersReinterpretation() throws Exception {
        // Loaded through the DAO rather than taken from the shared field.
        final DocumentBean bean = TestApp.inject(DocumentBeanDao.class).getById(english.getId());
        final Buyer other = buyer("reinterpretation-buyer");
        final BuyerService buyers = TestApp.inject(BuyerService.class);
        buyers.completeTemplatesBuyer(other);
        bean.setBuyer(other);
        // Clearing the indexes makes a re-extraction visible: they come back if the template is
        // applied again, otherwise the list stays empty.
        bean.getFlatDocumentIndexes().getIndexInfos().clear();
        final BeanWorkflow workflow = TestApp.inject(BeanWorkflowFactory.class).get(DocumentType.INVOICE);
        // the same template: nothing is extracted again
        workflow.apply(bean, false, false);
        assertTrue(bean.getFlatDocumentIndexes().getIndexInfos().isEmpty());

        // Dropping the CURRENCY extractor changes the template, so the next apply extracts again:
        // INVOICE_NUMBER returns while CURRENCY stays absent.
        other.getDetailsTemplates().get(0).removeExtractor("CURRENCY");
        buyers.editBuyer(other);
        workflow.apply(bean, false, false);
        assertValues(bean, "INVOICE_NUMBER=INV-88231");
        assertNull(info(bean, "CURRENCY"));
    }
}
