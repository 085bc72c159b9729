/*
 * An immutable pair of coordinates set once by the constructor; Rectangle.getCenter builds one.
 */
package com.drarotro.easycapture.core.model.physical;

/**
 * A point in page pixels.
 */
public class Point {

    private final double x;
    private final double y;

    public Point(final double pX, final double pY) {
        this.x = pX;
        this.y = pY;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
