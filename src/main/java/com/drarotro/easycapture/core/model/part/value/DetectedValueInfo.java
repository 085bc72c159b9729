/*
 * Extends ValueInfo's id and value with the text read, its rectangle and its page, and compares by
 * all five. equals requires the exact same class, so it never equals a plain ValueInfo, and
 * hashCode hashes the same five fields so equal values also hash alike.
 */
package com.drarotro.easycapture.core.model.part.value;

import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.util.Objects;

/**
 * A third part field value read on a document: the cleaned value, the text as read, and where it was read.
 * A null rectangle and page -1 mean that nothing was read.
 */
public class DetectedValueInfo extends ValueInfo {

    private String text;
    private Rectangle rectangle;
    private int page;

    public DetectedValueInfo() {
    }

    /**
     * Stores the rectangle passed in, not a copy, so later changes to it by the caller show here.
     */
    public DetectedValueInfo(final String pId, final String pValue, final String pText, final Rectangle pRectangle, final int pPage) {
        setId(pId);
        setValue(pValue);
        this.text = pText;
        this.rectangle = pRectangle;
        this.page = pPage;
    }

    public String getText() {
        return text;
    }

    public void setText(final String pText) {
        this.text = pText;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(final Rectangle pRectangle) {
        this.rectangle = pRectangle;
    }

    public int getPage() {
        return page;
    }

    public void setPage(final int pPage) {
        this.page = pPage;
    }

    @Override
    public boolean equals(final Object pOther) {
        if (this == pOther) {
            return true;
        }
        // getClass rather than instanceof: an instance of a subclass is never equal to this one.
        if (pOther == null || getClass() != pOther.getClass()) {
            return false;
        }
        final DetectedValueInfo other = (DetectedValueInfo) pOther;
        // Rectangles compare by their four coordinates, so two reads of the same text at the same
        // place and page are equal even as distinct objects.
        return page == other.page && Objects.equals(getId(), other.getId()) && Objects.equals(getValue(), other.getValue())
                && Objects.equals(text, other.text) && Objects.equals(rectangle, other.rectangle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getValue(), text, rectangle, page);
    }
}
