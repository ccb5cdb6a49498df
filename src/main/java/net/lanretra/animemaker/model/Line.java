package net.lanretra.animemaker.model;

import android.graphics.Path;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

/**
 * Drawing-side stroke that keeps a Path for rendering and the same points in the order they were
 * added.
 */
public class Line {

    private Path path = new Path();
    private int color;
    private int width;
    private Deque<Point> points = new ArrayDeque<>();

    public Line(int color, int width) {
        this.color = color;
        this.width = width;
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
        points.addLast(new Point(x, y));
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        points.addLast(new Point(x, y));
    }

    public Path getPath() {
        return path;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public Deque<Point> getPoints() {
        return points;
    }

    /**
     * Rebuilds drawable strokes from stored frame lines. The first stored point starts the path
     * and each later point extends it.
     */
    public static Collection<Line> createLines(AnimeFrame frame) {
        final Collection<Line> ret = new ArrayList<>();

        for (AnimeLine animeLine : frame.getLines()) {
            Line line = new Line(animeLine.getColor(), animeLine.getWidth());
            ret.add(line);

            Iterator<AnimePoint> iterator = animeLine.getPoints().iterator();
            // A line with no points gives an empty Line that is still added to the result.
            if (iterator.hasNext()) {
                AnimePoint point = iterator.next();
                line.moveTo(point.getX(), point.getY());
            }
            while(iterator.hasNext()) {
                AnimePoint point = iterator.next();
                line.lineTo(point.getX(), point.getY());
            }
        }

        return ret;
    }

    public class Point {
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
