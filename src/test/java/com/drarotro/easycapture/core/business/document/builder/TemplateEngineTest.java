package com.drarotro.easycapture.core.business.document.builder;

import static org.junit.Assert.assertEquals;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import src.workflow.finder.IndexesFinder;
import src.workflow.finder.ScriptedIndexesFinder;
import testutil.TestApp;

/**
 * The rules the extraction rests on, on pages laid out here (words 10 pixels a letter, 20 high), with the indexes of
 * the shipped generic invoice template.
 */
public class TemplateEngineTest {

    private static final Template INVOICE = TemplateLoader.readShippedTemplate("templates/INVOICE.json", Template.class);

    /** A line of words at x, y: "x,y,text". */
    private static RPage page(final String... pLines) {
        return page(1, pLines);
    }

    /** The same, pScale times as large (a finer scan). */
    private static RPage page(final int pScale, final String... pLines) {
        final List<RLine> lines = new ArrayList<>();
        for (final String line : pLines) {
            final String[] parts = line.split(",", 3);
            int x = Integer.parseInt(parts[0]);
            final int y = Integer.parseInt(parts[1]);
            final List<RWord> words = new ArrayList<>();
            for (final String word : parts[2].split(" ")) {
                words.add(new RWord(word, new Rectangle(x, y, 10 * pScale * word.length(), 20 * pScale)));
                x += 10 * pScale * (word.length() + 1);
            }
            lines.add(new RLine(new Rectangle(Integer.parseInt(parts[0]), y, x, 20 * pScale), words));
        }
        return new RPage(1, new Rectangle(0, 0, 1240, 1754), lines, "", 0);
    }

    private static DocIndexExtractorImpl extractor(final String pId) {
        return (DocIndexExtractorImpl) INVOICE.copy().getAllSimpleDocIndexExtractor().stream().filter(e -> e.getId().equals(pId)).findFirst().get();
    }

    /** The candidates of the extractor on the page: "value<marker" (or "value" without marker). */
    private static List<String> candidates(final DocIndexExtractorImpl pExtractor, final RPage pPage) {
        return TemplateEngine.getIndexes(Arrays.asList(pExtractor), pPage).get(pPage).get(0).toIndexInfos().stream()
            .map(i -> i.getValue().getText() + (i.getMarker() == null ? "" : "<" + i.getMarker().getText())).collect(Collectors.toList());
    }

    @Test
    public void valueStandsRightOrBelowItsMarker() {
        final RPage page = page("100,100,Invoice n° A-123", "600,100,Date", "600,130,12/03/2024", "300,300,01/01/2020 Date",
            "100,400,Total 150,00", "900,400,80,00");
        assertEquals(Arrays.asList("A-123<Invoice n°"), candidates(extractor("INVOICE_NUMBER"), page));
        // below its marker, not left of it nor on another column
        assertEquals(Arrays.asList("12/03/2024<Date"), candidates(extractor("INVOICE_DATE"), page));
        final DocIndexExtractorImpl rightOnly = extractor("INVOICE_DATE");
        rightOnly.setLimitPosition(DocIndexExtractorImpl.LIMIT_POSITION.RIGHT);
        assertEquals(Arrays.asList(), candidates(rightOnly, page));
        // of two values right of the marker, the nearest is chosen
        assertEquals(Arrays.asList("150.00<Total", "80.00<Total"), candidates(extractor("TOTAL_TTC"), page));
        final DocIndexes totals = TemplateEngine.getIndexes(Arrays.asList(extractor("TOTAL_TTC")), page).get(page).get(0);
        assertEquals("150.00", ExtractIndexInfo.extractNearestIndexInfo(Arrays.asList(page), totals).getValue().getText());
    }

    @Test
    public void valuePatterns() {
        final RPage page = page("100,100,Montant en EUR", "100,200,Total TTC 1 234,56", "100,300,Acompte 500,00",
            "100,400,Description", "100,430,Printer toner", "100,460,Paper", "100,600,Conditions de paiement");
        // the group of a pattern is the value; without position no marker is needed
        assertEquals(Arrays.asList("EUR"), candidates(extractor("CURRENCY"), page));
        // thousands separated, formatted as an amount; an amount with no marker of the index is left
        assertEquals(Arrays.asList("1234.56<Total TTC"), candidates(extractor("TOTAL_TTC"), page));
        // without pattern: the column of text under the marker, down to a blank
        assertEquals(Arrays.asList("Printer toner<Description", "Paper<Description"), candidates(extractor("ART_DESCRIPTION"), page));
    }

    @Test
    public void zoneOfTheIndexChoosesItsValue() {
        final RPage page = page("100,100,Invoice n° A-123", "100,900,Invoice n° B-456");
        final DocIndexExtractorImpl number = extractor("INVOICE_NUMBER");
        assertEquals(2, candidates(number, page).size());
        number.setZone(ExtractorZoneType.VALUE, new Rectangle(180, 890, 100, 40), 1);
        assertEquals(Arrays.asList("B-456<Invoice n°"), candidates(number, page));
        number.setZonePage(2);
        assertEquals(2, candidates(number, page).size());
    }

    @Test
    public void rulesAndDeductionChooseTheTotals() {
        final IndexesFinder finder = TestApp.inject(IndexesFinder.class);
        final Template totals = INVOICE.copy();
        totals.getExtractors().removeIf(e -> !e.getId().startsWith("TOTAL_"));
        // the total that satisfies TOTAL_TTC = TOTAL_HT + TOTAL_TVA wins over another one
        final List<IndexInfo> found = finder.getOtherIndexeFromRestriction(document(page("100,100,Total HT 100,00",
            "100,130,TVA 20,00", "100,160,Total TTC 120,00", "100,300,Total 999,00")), totals);
        assertEquals("TOTAL_HT=100.00 TOTAL_TVA=20.00 TOTAL_TTC=120.00", text(found));
        // a missing VAT is deduced from the totals
        final List<IndexInfo> deduced = finder.getOtherIndexeFromRestriction(document(page("100,100,Total HT 100,00",
            "100,160,Total TTC 120,00")), totals);
        assertEquals("TOTAL_HT=100.00 TOTAL_TVA=20.00 TOTAL_TTC=120.00", text(deduced));
        assertEquals(IndexInfoSource.DEDUCED, deduced.stream().filter(i -> i.getId().equals("TOTAL_TVA")).findFirst().get().getSource());
    }

    @Test
    public void valueNearerItsMarkerWins() {
        final Template totals = INVOICE.copy();
        totals.getExtractors().removeIf(e -> !e.getId().startsWith("TOTAL_"));
        // at 5 times the size, two 120,00 under "Total TTC": the first 25 off its centre, the second 355 (at x 930)
        final List<IndexInfo> found = TestApp.inject(IndexesFinder.class).getOtherIndexeFromRestriction(document(page(5,
            "500,500,Total HT 100,00", "500,700,TVA 20,00", "500,900,Total TTC", "600,1100,120,00", "930,1300,120,00")), totals);
        final IndexInfo ttc = found.stream().filter(i -> i.getId().equals("TOTAL_TTC")).findFirst().get();
        assertEquals("120.00 at 600", ttc.getValue().getText() + " at " + (int) ttc.getValue().getRectangle().getX1());
    }

    @Test
    public void groupScriptComputesEachRowOnItsOwnValues() {
        final Template template = INVOICE.copy();
        final DocIndexScriptExtractor check = new DocIndexScriptExtractor();
        check.setId("CHECK");
        check.setType(DocIndexType.AMOUNT);
        check.setScript("VAT_BASE * VAT_RATE / 100");
        template.addExtractor(check, "VAT_DETAILS");
        // row 1 has no base: it gives no value, and rows 2 to 4 still get theirs; row 4's 2.468 is rounded, not read as 2468.
        // A group found with one row keeps it at idUnit 0, where the script runs once.
        final String[][] groups = {{"1,VAT_RATE,20", "2,VAT_BASE,25.00", "2,VAT_RATE,20", "3,VAT_BASE,100.00", "3,VAT_RATE,5.5",
            "4,VAT_BASE,12.34", "4,VAT_RATE,20"}, {"0,VAT_BASE,15.00", "0,VAT_RATE,20"}};
        final String[] expected = {"2=5.00 3=5.50 4=2.47", "0=3.00"};
        for (int g = 0; g < groups.length; g++) {
            final FlatDocumentIndexes indexes = new FlatDocumentIndexes();
            for (final String row : groups[g]) {
                final String[] parts = row.split(",");
                final IndexInfo info = new IndexInfo(parts[1], 1, IndexInfoSource.EXTRACTED, DocIndexType.AMOUNT, new DetectionUnitSource(parts[2]), null);
                info.setIdUnit(Integer.parseInt(parts[0]));
                indexes.addInfos(info);
            }
            TestApp.inject(ScriptedIndexesFinder.class).calculateScriptedIndexes(indexes, template);
            assertEquals(expected[g], indexes.getIndexInfosFilter().stream().filter(i -> i.getId().equals("CHECK"))
                .map(i -> i.getIdUnit() + "=" + i.getValue().getText()).collect(Collectors.joining(" ")));
        }
    }

    private static RDocument document(final RPage pPage) {
        final RDocument document = new RDocument(new Rectangle(0, 0, 1240, 1754), "rules", 1);
        document.addNewRPage(pPage);
        return document;
    }

    private static String text(final List<IndexInfo> pInfos) {
        return pInfos.stream().sorted((a, b) -> Integer.compare("HT TVA TTC".indexOf(a.getId().substring(6)), "HT TVA TTC".indexOf(b.getId().substring(6))))
            .map(i -> i.getId() + "=" + i.getValue().getText()).collect(Collectors.joining(" "));
    }
}
