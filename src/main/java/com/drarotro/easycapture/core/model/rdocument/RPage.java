package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitPaginated;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * One recognised page of a document, stored on its own in the detections collection under the
 * id of its bean. numPage is 1-based; imageOffset is the 0-based index of the page's preview.
 */
public class RPage {

    private String docId;

    public int numPage;

    public int imageOffset;

    private Rectangle rectangle;

    private String text;

    private List<RLine> lines = new ArrayList<>();

    RPage() {
    }

    public RPage(final int pNumPage, final Rectangle pRectangle, final List<RLine> pLines, final String pText,
            final int pImageOffset) {
        this.numPage = pNumPage;
        this.rectangle = pRectangle;
        this.lines = pLines;
        this.text = pText;
        this.imageOffset = pImageOffset;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(final String pDocId) {
        this.docId = pDocId;
    }

    public void setNumPage(final int pNumPage) {
        this.numPage = pNumPage;
    }

    /**
     * The page size, (0, 0, width, height) in preview pixels.
     */
    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(final Rectangle pRectangle) {
        this.rectangle = pRectangle;
    }

    public List<RLine> getLines() {
        return lines;
    }

    /**
     * The text of the page, one line of text per recognised line.
     */
    public String getText() {
        return text;
    }

    /**
     * Text of the words whose centre lies in the area, in reading order: words of one line
     * joined by a space, lines by a line feed.
     */
    public String getTextOfZone(final Rectangle pArea) {
        final List<String> texts = new ArrayList<>();
        for (final RLine line : lines) {
            final String lineText = line.getElement().stream().filter(w -> contains(pArea, w.getRectangle()))
                    .map(RWord::text).collect(Collectors.joining(" "));
            if (!lineText.isEmpty()) {
                texts.add(lineText);
            }
        }
        return String.join("\n", texts);
    }

    private static boolean contains(final Rectangle pArea, final Rectangle pBox) {
        final double x = (pBox.getX1() + pBox.getX2()) / 2;
        final double y = (pBox.getY1() + pBox.getY2()) / 2;
        return x >= pArea.getX1() && x <= pArea.getX2() && y >= pArea.getY1() && y <= pArea.getY2();
    }

    /**
     * Every occurrence of the text on this page, ignoring case, found within one line. Each hit
     * holds the found text, the box around the words it covers and those words' text.
     */
    public List<DetectionUnitPaginated> searchText(final String pText) {
        final List<DetectionUnitPaginated> hits = new ArrayList<>();
        if (pText == null || pText.trim().isEmpty()) {
            return hits;
        }
        final String search = pText.trim().toLowerCase(Locale.ROOT);
        for (final RLine line : lines) {
            final String lineText = line.text();
            final String lower = lineText.toLowerCase(Locale.ROOT);
            for (int start = lower.indexOf(search); start >= 0; start = lower.indexOf(search, start + 1)) {
                final int end = start + search.length();
                final List<RWord> words = new ArrayList<>();
                int offset = 0;
                for (final RWord word : line.getElement()) {
                    final int wordEnd = offset + word.text().length();
                    if (offset < end && wordEnd > start) {
                        words.add(word);
                    }
                    offset = wordEnd + 1;
                }
                final Rectangle box = new Rectangle();
                box.setX1(words.stream().mapToDouble(w -> w.getRectangle().getX1()).min().orElse(0));
                box.setY1(words.stream().mapToDouble(w -> w.getRectangle().getY1()).min().orElse(0));
                box.setX2(words.stream().mapToDouble(w -> w.getRectangle().getX2()).max().orElse(0));
                box.setY2(words.stream().mapToDouble(w -> w.getRectangle().getY2()).max().orElse(0));
                hits.add(new DetectionUnitPaginated(lineText.substring(start, end), box,
                        words.stream().map(RWord::text).collect(Collectors.joining(" ")), numPage));
            }
        }
        return hits;
    }
}
