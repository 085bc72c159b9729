/*
 * Turns each page into phrases once, then finds every extractor's markers and removes those nested
 * inside another extractor's longer marker. It then finds the values: the text after each marker
 * when the extractor has no pattern, otherwise pattern matches paired with a marker through
 * isPair. Markers and values both go through inZone. The public entry points differ only in the
 * pages and extractors they run and in how they key the results. Word, Phrase and Box are private
 * helpers: a Box points into its Phrase by word indexes, which isPair and textAfter read.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs extractors on OCR'd pages. A page is read as phrases: runs of words of a line separated by less than
 * PHRASE_GAP word heights. The markers of an extractor are found as sequences of words (case, accents and
 * surrounding punctuation ignored), its values as matches of its patterns inside a phrase; each value is paired
 * with the nearest marker standing where the extractor expects it, and a value with no such marker is dropped.
 */
public final class TemplateEngine {

    /**
     * The gap is measured against the height of the new word: a word 20 high starts a new phrase
     * when its left edge is more than 30 past the right edge of the previous kept word.
     */
    private static final double PHRASE_GAP = 1.5;
    // a column of text under a marker ends at a blank wider than this many text heights
    private static final double COLUMN_GAP = 2;

    private TemplateEngine() {
    }

    /**
     * The candidate values of every extractor on every page; every page is a key.
     */
    public static Map<RPage, List<DocIndexes>> getIndexes(final List<DocIndexExtractorImpl> pExtractors, final List<RPage> pPages) {
        // Each per-page map holds only its own page as key, so putAll adds without loss unless the
        // same page appears twice, in which case the later reading replaces the earlier one.
        final Map<RPage, List<DocIndexes>> result = new HashMap<>();
        for (final RPage page : pPages) {
            result.putAll(getIndexes(pExtractors, page));
        }
        return result;
    }

    /**
     * The candidate values of every extractor on the page, one DocIndexes per extractor, even without candidate.
     */
    public static Map<RPage, List<DocIndexes>> getIndexes(final List<DocIndexExtractorImpl> pExtractors, final RPage pPage) {
        // The phrases are read once and shared by every extractor, so boxes of different
        // extractors point to the same Phrase objects, and Box.contains can compare them by
        // identity.
        final List<Phrase> phrases = readPhrases(pPage);
        final List<List<Box>> markers = new ArrayList<>();
        for (final DocIndexExtractorImpl extractor : pExtractors) {
            markers.add(findMarkers(extractor, phrases, pPage.numPage));
        }
        // a marker inside a longer marker of another index is that index's ("Date" in "Date d'échéance")
        for (final List<Box> own : markers) {
            // Example: "Date" covers word 0 and "Date d'échéance" covers words 0 to 1 of one
            // phrase, so the one-word box is removed. The lists are pruned one after another, so a
            // box already removed from an earlier list no longer prunes the later ones. Boxes of
            // equal span stay in both lists.
            own.removeIf(m -> markers.stream().anyMatch(other -> other != own && other.stream().anyMatch(o -> o.contains(m))));
        }
        final List<DocIndexes> indexes = new ArrayList<>();
        // The index i keeps each extractor aligned with its own marker list in markers.
        for (int i = 0; i < pExtractors.size(); i++) {
            final DocIndexExtractorImpl extractor = pExtractors.get(i);
            indexes.add(new DocIndexes(extractor.getId(), extractor.getName(), extractor.getType(),
                    findValues(extractor, phrases, markers.get(i), pPage.numPage)));
        }
        final Map<RPage, List<DocIndexes>> result = new HashMap<>();
        result.put(pPage, indexes);
        return result;
    }

    /**
     * Per page, the candidates of the activated columns of the article line table that found some; null when no
     * page has any.
     */
    public static Map<RPage, Map<String, DocIndexes>> getIndexArticleLines(final DocIndexArticleLine pArticleLine, final RDocument pDocument) {
        // Only activated columns are run, and pages that getPage returns as null are skipped.
        final List<DocIndexExtractorImpl> columns = pArticleLine.getDocIndexExtractorImplsActivated();
        final Map<RPage, Map<String, DocIndexes>> result = new HashMap<>();
        for (int i = 1; i <= pDocument.getNbPage(); i++) {
            final RPage page = pDocument.getPage(i);
            if (page != null) {
                final Map<String, DocIndexes> found = new HashMap<>();
                // Columns without candidates are dropped and the rest are keyed by extractor id;
                // two columns with the same id would keep only the later one.
                getIndexes(columns, page).get(page).stream().filter(d -> !d.getIndexes().isEmpty()).forEach(d -> found.put(d.getId(), d));
                if (!found.isEmpty()) {
                    result.put(page, found);
                }
            }
        }
        // Returns null rather than an empty map when no page found any column.
        return result.isEmpty() ? null : result;
    }

    /**
     * Per page number, every candidate value of the activated extractors.
     */
    public static Map<Integer, List<IndexInfo>> getIndexInfos(final List<DocIndexExtractorImpl> pExtractors, final RDocument pDocument) {
        // Unlike getIndexes, this method filters out extractors that are not activated before
        // running them.
        final List<DocIndexExtractorImpl> extractors = pExtractors.stream().filter(DocIndexExtractor::IsActivated).collect(Collectors.toList());
        final Map<Integer, List<IndexInfo>> result = new HashMap<>();
        for (int i = 1; i <= pDocument.getNbPage(); i++) {
            final RPage page = pDocument.getPage(i);
            if (page != null) {
                // Keyed by the page's own numPage rather than the loop counter; a page with no
                // candidate still gets an empty list.
                result.put(page.numPage, getIndexes(extractors, page).get(page).stream()
                        .flatMap(d -> d.toIndexInfos().stream()).collect(Collectors.toList()));
            }
        }
        return result;
    }

    /**
     * True when the value stands at that position from the marker: RIGHT on the same line, BOTTOM lower and
     * overlapping the marker's column (widened by its height).
     */
    public static boolean isAtPosition(final Rectangle pMarker, final Rectangle pValue, final DocIndexExtractorImpl.LIMIT_POSITION pPosition) {
        // ANYWHERE is tested before the null check, so it accepts even missing rectangles.
        if (pPosition == DocIndexExtractorImpl.LIMIT_POSITION.ANYWHERE) {
            return true;
        }
        if (pMarker == null || pValue == null) {
            return false;
        }
        // The marker's height is the unit of tolerance for both directions.
        final double height = pMarker.getY2() - pMarker.getY1();
        final double minHeight = Math.min(height, pValue.getY2() - pValue.getY1());
        // Example: a marker at x 10..60, y 100..120 (height 20) and a value at x 55..100, y
        // 102..122. The vertical overlap is 18, which is more than 10, and 55 is at least 60 − 10,
        // so the value counts as right. For below, the value's top must be at least 110 and its x
        // range must overlap the marker's range of −10..80.
        final boolean right = overlap(pMarker.getY1(), pMarker.getY2(), pValue.getY1(), pValue.getY2()) > minHeight / 2
                && pValue.getX1() >= pMarker.getX2() - height / 2;
        final boolean below = pValue.getY1() >= pMarker.getY2() - height / 2
                && overlap(pMarker.getX1() - height, pMarker.getX2() + height, pValue.getX1(), pValue.getX2()) > 0;
        switch (pPosition) {
            case RIGHT:
                return right;
            case BOTTOM:
                return below;
            default:
                // Any other position, such as RIGHT_OR_BOTTOM, accepts either relation.
                return right || below;
        }
    }

    /**
     * Euclidean distance between the two centres; ExtractIndexInfo also uses it to rank
     * candidates.
     */
    static double distance(final Rectangle pFirst, final Rectangle pSecond) {
        return Math.hypot(pFirst.getCenter().getX() - pSecond.getCenter().getX(), pFirst.getCenter().getY() - pSecond.getCenter().getY());
    }

    private static double overlap(final double pStart1, final double pEnd1, final double pStart2, final double pEnd2) {
        // Negative when the intervals are apart and zero when they only touch, which is why
        // callers test for a result greater than 0.
        return Math.min(pEnd1, pEnd2) - Math.max(pStart1, pStart2);
    }

    private static List<Box> findMarkers(final DocIndexExtractorImpl pExtractor, final List<Phrase> pPhrases, final int pNumPage) {
        final List<Box> found = new ArrayList<>();
        if (pExtractor.getMarkers() == null) {
            return found;
        }
        for (final String marker : pExtractor.getMarkers()) {
            // Markers are split on whitespace and normalised like page words; tokens that
            // normalise to empty are dropped, so "Total :" matches a phrase reading "Total".
            final List<String> tokens = Arrays.stream(marker.trim().split("\\s+")).map(TemplateEngine::normalize)
                    .filter(t -> !t.isEmpty()).collect(Collectors.toList());
            for (final Phrase phrase : pPhrases) {
                // A marker made only of punctuation has no tokens and matches nothing. The window
                // moves one word at a time, so each occurrence is found, and the same span is
                // added again for each marker string that matches it.
                for (int first = 0; !tokens.isEmpty() && first + tokens.size() <= phrase.words.size(); first++) {
                    int k = 0;
                    // A punctuation-only word between the marker's words breaks the match, because
                    // its norm is empty.
                    while (k < tokens.size() && tokens.get(k).equals(phrase.words.get(first + k).norm)) {
                        k++;
                    }
                    if (k == tokens.size()) {
                        found.add(phrase.box(first, first + k - 1));
                    }
                }
            }
        }
        return inZone(pExtractor, ExtractorZoneType.MARKER, found, pNumPage, b -> b.rect);
    }

    private static List<Value> findValues(final DocIndexExtractorImpl pExtractor, final List<Phrase> pPhrases, final List<Box> pMarkers,
            final int pNumPage) {
        // A missing limit position is treated as RIGHT_OR_BOTTOM.
        final DocIndexExtractorImpl.LIMIT_POSITION position = pExtractor.getLimitPosition() != null ? pExtractor.getLimitPosition()
                : DocIndexExtractorImpl.LIMIT_POSITION.RIGHT_OR_BOTTOM;
        // With ANYWHERE, or with no marker defined, a pattern match is kept even when no marker is
        // paired with it.
        final boolean needMarker = position != DocIndexExtractorImpl.LIMIT_POSITION.ANYWHERE
                && pExtractor.getMarkers() != null && !pExtractor.getMarkers().isEmpty();
        final List<Box[]> pairs = new ArrayList<>();
        // Without patterns, values come only from the text after markers, so an extractor that
        // also has no marker found yields nothing.
        if (pExtractor.getPatterns() == null || pExtractor.getPatterns().isEmpty()) {
            for (final Box marker : pMarkers) {
                textAfter(marker, pPhrases, position).forEach(v -> pairs.add(new Box[] {v, marker}));
            }
        } else {
            // Each match takes the nearest marker that passes isPair; the comparison is strict, so
            // on a tie the earlier marker is kept.
            for (final Box value : matchPatterns(pExtractor.getPatterns(), pPhrases)) {
                Box nearest = null;
                for (final Box marker : pMarkers) {
                    if (isPair(marker, value, position)
                            && (nearest == null || distance(marker.rect, value.rect) < distance(nearest.rect, value.rect))) {
                        nearest = marker;
                    }
                }
                if (nearest != null || !needMarker) {
                    // When no marker is needed, a marker that was found is still dropped, so these
                    // values carry no marker source.
                    pairs.add(new Box[] {value, needMarker ? nearest : null});
                }
            }
        }
        // Only the value's rectangle is tested against the VALUE zone.
        final List<Box[]> kept = inZone(pExtractor, ExtractorZoneType.VALUE, pairs, pNumPage, p -> p[0].rect);
        return kept.stream().map(p -> new Value(new DetectionUnitSource(p[0].text, p[0].rect, p[0].text),
                p[1] == null ? null : new DetectionUnitSource(p[1].text, p[1].rect, p[1].text), pNumPage)).collect(Collectors.toList());
    }

    /**
     * True when the value stands at the position from the marker, after it when in its phrase; a value below must
     * start its phrase, else it is another label's value ("Date : 12/03/2024" under "Invoice n°").
     */
    private static boolean isPair(final Box pMarker, final Box pValue, final DocIndexExtractorImpl.LIMIT_POSITION pPosition) {
        // Since && binds tighter than ||, a value in the marker's own phrase that starts at or
        // before the marker's last word is rejected. So is any value that is not at the position.
        if (pValue.phrase == pMarker.phrase && pValue.first <= pMarker.last || !isAtPosition(pMarker.rect, pValue.rect, pPosition)) {
            return false;
        }
        // A value below the marker that does not begin its phrase is accepted only when it also
        // stands on the right.
        return pValue.first == 0 || isAtPosition(pMarker.rect, pValue.rect, DocIndexExtractorImpl.LIMIT_POSITION.RIGHT);
    }

    /**
     * Without pattern: on the right, the rest of the marker's phrase or else the next phrase of the line; below,
     * the phrases under the marker down to the end of its column.
     */
    private static List<Box> textAfter(final Box pMarker, final List<Phrase> pPhrases, final DocIndexExtractorImpl.LIMIT_POSITION pPosition) {
        final List<Box> values = new ArrayList<>();
        if (pPosition != DocIndexExtractorImpl.LIMIT_POSITION.BOTTOM) {
            // Punctuation-only words right after the marker are skipped: with words "Total", ":",
            // "12,50" the value is "12,50". If nothing else follows, the next phrase on the right
            // is used instead.
            int first = pMarker.last + 1;
            while (first < pMarker.phrase.words.size() && pMarker.phrase.words.get(first).norm.isEmpty()) {
                first++;
            }
            if (first < pMarker.phrase.words.size()) {
                values.add(pMarker.phrase.box(first, pMarker.phrase.words.size() - 1));
            } else {
                // Among the whole phrases standing right of the marker, only the one with the
                // leftmost edge is kept.
                pPhrases.stream().filter(p -> p != pMarker.phrase)
                        .map(p -> p.box(0, p.words.size() - 1))
                        .filter(b -> isAtPosition(pMarker.rect, b.rect, DocIndexExtractorImpl.LIMIT_POSITION.RIGHT))
                        .min((a, b) -> Double.compare(a.rect.getX1(), b.rect.getX1())).ifPresent(values::add);
            }
        }
        // Text below is read only when nothing was found on the right, and never for RIGHT.
        if (values.isEmpty() && pPosition != DocIndexExtractorImpl.LIMIT_POSITION.RIGHT) {
            double bottom = pMarker.rect.getY2();
            for (final Box below : pPhrases.stream().map(p -> p.box(0, p.words.size() - 1))
                    .filter(b -> isAtPosition(pMarker.rect, b.rect, DocIndexExtractorImpl.LIMIT_POSITION.BOTTOM))
                    .sorted((a, b) -> Double.compare(a.rect.getY1(), b.rect.getY1())).collect(Collectors.toList())) {
                // Phrases are visited from the top down. With phrases 10 high, a phrase whose top
                // lies more than 20 under the lowest bottom kept so far ends the column.
                if (below.rect.getY1() - bottom > COLUMN_GAP * (below.rect.getY2() - below.rect.getY1())) {
                    break;
                }
                values.add(below);
                // Taking the max keeps the column bottom from moving up when phrases overlap.
                bottom = Math.max(bottom, below.rect.getY2());
            }
        }
        return values;
    }

    private static List<Box> matchPatterns(final List<String> pPatterns, final List<Phrase> pPhrases) {
        final List<Box> values = new ArrayList<>();
        for (final String regex : pPatterns) {
            // Patterns are compiled on every call; an invalid regex throws PatternSyntaxException.
            // Matching ignores case, including for non-ASCII letters.
            final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            for (final Phrase phrase : pPhrases) {
                final Matcher matcher = pattern.matcher(phrase.text);
                while (matcher.find()) {
                    // When group 1 took part in the match, only that group is the value:
                    // "total\s*:\s*([\d,]+)" on "Total : 12,50" gives "12,50". Otherwise the whole
                    // match is the value.
                    final int group = matcher.groupCount() > 0 && matcher.group(1) != null ? 1 : 0;
                    // Empty matches are skipped.
                    if (matcher.end(group) > matcher.start(group)) {
                        // The offsets index phrase.text, whose words are joined by single spaces,
                        // so they line up with each Word.start.
                        values.add(phrase.box(matcher.start(group), matcher.end(group), matcher.group(group)));
                    }
                }
            }
        }
        return values;
    }

    /**
     * The elements whose box lies in the zone drawn for the extractor (widened by half its height), or all when
     * there is no zone for the page or nothing lies in it.
     */
    private static <T> List<T> inZone(final DocIndexExtractorImpl pExtractor, final ExtractorZoneType pType, final List<T> pElements,
            final int pNumPage, final Function<T, Rectangle> pRectangle) {
        // A zonePage of 0 or less applies the zone on every page.
        final Rectangle zone = pExtractor.getZones() != null ? pExtractor.getZones().get(pType) : null;
        if (zone == null || pExtractor.getZonePage() > 0 && pExtractor.getZonePage() != pNumPage) {
            return pElements;
        }
        // Example: a zone spanning y 100..140 is widened by 20 on every side.
        final double margin = (zone.getY2() - zone.getY1()) / 2;
        final List<T> inside = pElements.stream().filter(e -> {
            final Rectangle rect = pRectangle.apply(e);
            // Only the element's centre is tested, so a box that partly sticks out of the zone
            // still counts.
            return rect.getCenter().getX() >= zone.getX1() - margin && rect.getCenter().getX() <= zone.getX2() + margin
                    && rect.getCenter().getY() >= zone.getY1() - margin && rect.getCenter().getY() <= zone.getY2() + margin;
        }).collect(Collectors.toList());
        // When nothing lies in the zone, every element is kept, so the zone only narrows the
        // choice.
        return inside.isEmpty() ? pElements : inside;
    }

    private static List<Phrase> readPhrases(final RPage pPage) {
        final List<Phrase> phrases = new ArrayList<>();
        if (pPage.getLines() == null) {
            return phrases;
        }
        for (final RLine line : pPage.getLines()) {
            Phrase phrase = null;
            for (final RWord word : line.getElement()) {
                final Rectangle rect = word.getRectangle();
                // Blank words and words without a rectangle are skipped without splitting the
                // phrase, and the gap is then measured from the last kept word.
                if (word.text() == null || word.text().trim().isEmpty() || rect == null) {
                    continue;
                }
                // A new phrase is started on each line, so no phrase spans two lines.
                if (phrase == null || rect.getX1() - phrase.last().rect.getX2() > PHRASE_GAP * (rect.getY2() - rect.getY1())) {
                    phrase = new Phrase();
                    phrases.add(phrase);
                }
                phrase.add(word.text().trim(), rect);
            }
        }
        return phrases;
    }

    /**
     * Lower case, without accents nor punctuation around.
     */
    private static String normalize(final String pWord) {
        // NFD followed by removing marks strips accents, so "échéance" becomes "echeance". Leading
        // and trailing characters other than letters, digits, °, # and % are then cut, so "(TTC)"
        // becomes "ttc" and "N°:" becomes "n°".
        return Normalizer.normalize(pWord.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("^[^\\p{L}\\p{N}°#%]+|[^\\p{L}\\p{N}°#%]+$", "");
    }

    private static final class Word {
        private final String text;
        private final String norm;
        private final Rectangle rect;
        /**
         * The offset of the word's first character in the phrase text.
         */
        private final int start;

        private Word(final String pText, final Rectangle pRect, final int pStart) {
            this.text = pText;
            this.norm = normalize(pText);
            this.rect = pRect;
            this.start = pStart;
        }
    }

    private static final class Phrase {
        private final List<Word> words = new ArrayList<>();
        private String text = "";

        private void add(final String pText, final Rectangle pRect) {
            // The extra 1 accounts for the joining space: after "Total", the next word starts at
            // 6.
            final int start = text.isEmpty() ? 0 : text.length() + 1;
            words.add(new Word(pText, pRect, start));
            text = text.isEmpty() ? pText : text + " " + pText;
        }

        private Word last() {
            return words.get(words.size() - 1);
        }

        /**
         * The words from first to last (indexes), and their box.
         */
        private Box box(final int pFirst, final int pLast) {
            // pLast is inclusive, hence the + 1.
            final List<Word> covered = words.subList(pFirst, pLast + 1);
            return new Box(this, pFirst, pLast, covered.stream().map(w -> w.text).collect(Collectors.joining(" ")),
                    union(covered));
        }

        /**
         * The text between the two character offsets, and the box of the words it touches.
         */
        private Box box(final int pStart, final int pEnd, final String pText) {
            int first = -1;
            int last = -1;
            for (int i = 0; i < words.size(); i++) {
                final Word word = words.get(i);
                // A word is touched when its character range overlaps [pStart, pEnd): in "Total
                // 12,50", the range 6..11 touches only the second word.
                if (word.start < pEnd && word.start + word.text.length() > pStart) {
                    first = first < 0 ? i : first;
                    last = i;
                }
            }
            // The text keeps exactly what was matched, even part of a word, while the rectangle
            // covers every touched word whole.
            return new Box(this, first, last, pText, union(words.subList(first, last + 1)));
        }

        private static Rectangle union(final List<Word> pWords) {
            final double x1 = pWords.stream().mapToDouble(w -> w.rect.getX1()).min().orElse(0);
            final double y1 = pWords.stream().mapToDouble(w -> w.rect.getY1()).min().orElse(0);
            final double x2 = pWords.stream().mapToDouble(w -> w.rect.getX2()).max().orElse(0);
            final double y2 = pWords.stream().mapToDouble(w -> w.rect.getY2()).max().orElse(0);
            return new Rectangle(x1, y1, x2 - x1, y2 - y1);
        }
    }

    /**
     * Words first to last of a phrase.
     */
    private static final class Box {
        private final Phrase phrase;
        private final int first;
        private final int last;
        private final String text;
        private final Rectangle rect;

        private Box(final Phrase pPhrase, final int pFirst, final int pLast, final String pText, final Rectangle pRect) {
            this.phrase = pPhrase;
            this.first = pFirst;
            this.last = pLast;
            this.text = pText;
            this.rect = pRect;
        }

        /**
         * True when the other box is strictly inside this one.
         */
        private boolean contains(final Box pOther) {
            // Equal spans never contain each other, so identical markers of two extractors are
            // both kept.
            return phrase == pOther.phrase && first <= pOther.first && pOther.last <= last && last - first > pOther.last - pOther.first;
        }
    }
}
