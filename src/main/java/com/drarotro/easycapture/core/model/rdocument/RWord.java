/*
 * Holds a word's text and box, read through text() and getRectangle(); with no setters, the
 * package-private no-arg constructor leaves both null.
 */
package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.model.physical.Rectangle;

/**
 * One recognised word and its box on the page.
 */
public class RWord {

    private String text;
    private Rectangle rectangle;

    RWord() {
    }

    public RWord(final String pText, final Rectangle pRectangle) {
        this.text = pText;
        this.rectangle = pRectangle;
    }

    public String text() {
        return text;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }
}
