package net.lanretra.animemaker.model;

/**
 * A point on the canvas, in canvas units.
 */
public class Point {
    /**
     * Public and mutable: every holder of the same Point sees a change to x or y.
     */
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
