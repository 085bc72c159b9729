package com.drarotro.easycapture.core.model.physical;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * Axis-aligned rectangle in page pixels (the preview image's space): x1/y1 is the top-left corner,
 * x2/y2 the bottom-right one; Y grows downward.
 */
public class Rectangle {

    private double x1;
    private double y1;
    private double x2;
    private double y2;

    /**
     * Empty rectangle, see isNullRectangle.
     */
    public Rectangle() {
    }

    public Rectangle(final double pX, final double pY, final double pWidth, final double pHeight) {
        this.x1 = pX;
        this.y1 = pY;
        this.x2 = pX + pWidth;
        this.y2 = pY + pHeight;
    }

    public double getX1() {
        return x1;
    }

    public void setX1(final double pX1) {
        this.x1 = pX1;
    }

    public double getY1() {
        return y1;
    }

    public void setY1(final double pY1) {
        this.y1 = pY1;
    }

    public double getX2() {
        return x2;
    }

    public void setX2(final double pX2) {
        this.x2 = pX2;
    }

    public double getY2() {
        return y2;
    }

    public void setY2(final double pY2) {
        this.y2 = pY2;
    }

    @JsonIgnore
    public Point getCenter() {
        return new Point((x1 + x2) / 2, (y1 + y2) / 2);
    }

    /**
     * True when the rectangle has neither width nor height, as an empty one.
     */
    @JsonIgnore
    public boolean isNullRectangle() {
        return x1 == x2 && y1 == y2;
    }

    @Override
    public boolean equals(final Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (!(pOther instanceof Rectangle)) {
            return false;
        }
        final Rectangle other = (Rectangle) pOther;
        return x1 == other.x1 && y1 == other.y1 && x2 == other.x2 && y2 == other.y2;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x1, y1, x2, y2);
    }

    @Override
    public String toString() {
        return "[" + x1 + "," + y1 + " - " + x2 + "," + y2 + "]";
    }
}
