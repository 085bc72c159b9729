package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One recognised text line: its box and its words, left to right.
 */
public class RLine {

    private Rectangle rectangle;
    private List<RWord> element = new ArrayList<>();

    RLine() {
    }

    public RLine(final Rectangle pRectangle, final List<RWord> pWords) {
        this.rectangle = pRectangle;
        this.element = pWords;
    }

    /**
     * The words of the line.
     */
    public List<RWord> getElement() {
        return element;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    /**
     * The words joined by one space.
     */
    public String text() {
        return element.stream().map(RWord::text).collect(Collectors.joining(" "));
    }
}
