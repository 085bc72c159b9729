package com.drarotro.easycapture.core.model.physical;

import java.util.List;

/**
 * Relative positions of rectangles on a page.
 */
public final class RectangleUtils {

    private RectangleUtils() {
    }

    /**
     * True when all the rectangles share a horizontal band, i.e. they are stacked in one column.
     */
    public static boolean isInCol(final List<Rectangle> pRectangles) {
        final double left = pRectangles.stream().mapToDouble(Rectangle::getX1).max().orElse(0);
        final double right = pRectangles.stream().mapToDouble(Rectangle::getX2).min().orElse(0);
        return !pRectangles.isEmpty() && left <= right;
    }

    /**
     * True when all the rectangles share a vertical band, i.e. they stand on one text line.
     */
    public static boolean isInLine(final List<Rectangle> pRectangles) {
        final double top = pRectangles.stream().mapToDouble(Rectangle::getY1).max().orElse(0);
        final double bottom = pRectangles.stream().mapToDouble(Rectangle::getY2).min().orElse(0);
        return !pRectangles.isEmpty() && top <= bottom;
    }

    /**
     * True when the value is aligned on its marker's column: left or right edges within the height
     * of the taller of the two. A missing rectangle is never aligned.
     */
    public static boolean isAlmostAligned(final Rectangle pMarker, final Rectangle pValue) {
        if (pMarker == null || pValue == null) {
            return false;
        }
        final double tolerance = Math.max(pMarker.getY2() - pMarker.getY1(), pValue.getY2() - pValue.getY1());
        return Math.abs(pMarker.getX1() - pValue.getX1()) <= tolerance
                || Math.abs(pMarker.getX2() - pValue.getX2()) <= tolerance;
    }
}
