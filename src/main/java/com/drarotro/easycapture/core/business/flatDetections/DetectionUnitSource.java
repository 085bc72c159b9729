package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.model.physical.Rectangle;

/**
 * A piece of text of a document: its formatted text, the raw text it was read from and its box on the page.
 */
public class DetectionUnitSource {

    private String text;
    private String sourceValue;
    private Rectangle rectangle;

    public DetectionUnitSource() {
    }

    /**
     * A value that was not read on the page (default or deduced value).
     */
    public DetectionUnitSource(final String pText) {
        this.text = pText;
        this.sourceValue = pText;
    }

    public DetectionUnitSource(final String pText, final Rectangle pRectangle, final String pSourceValue) {
        this.text = pText;
        this.rectangle = pRectangle;
        this.sourceValue = pSourceValue;
    }

    public String getText() {
        return text;
    }

    public void setText(final String pText) {
        this.text = pText;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(final String pSourceValue) {
        this.sourceValue = pSourceValue;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(final Rectangle pRectangle) {
        this.rectangle = pRectangle;
    }
}
