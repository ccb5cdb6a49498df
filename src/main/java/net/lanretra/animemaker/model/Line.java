/*
 * Holds one stroke as it is drawn or replayed: an Android Path for rendering, the same points kept
 * in order, and the stroke's colour, width and pen mode. moveTo and lineTo feed both at once.
 * create rebuilds a Line from a stored AnimeLine, and createLines does that for every line of a
 * frame.
 */
package net.lanretra.animemaker.model;

import android.graphics.Path;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

public class Line {

    private Path path = new Path();
    private int color;
    private int width;
    /**
     * moveTo and lineTo add each coordinate to both path and points, so the drawn stroke and the
     * recorded one match.
     */
    private Deque<Point> points = new ArrayDeque<>();
    private AnimeLine.PenMode penMode;

    /**
     * Lines made without a mode draw with the pen.
     */
    public Line(int color, int width) {
        this(color, width, AnimeLine.PenMode.Pen);
    }

    public Line(int color, int width, AnimeLine.PenMode penMode) {
        this.color = color;
        this.width = width;
        this.penMode = penMode;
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

    public AnimeLine.PenMode getPenMode() {
        return penMode;
    }

    /**
     * Copies a stored line, for example one that is about to be deleted, into a drawable stroke.
     */
    public static Line create(AnimeLine animeLine) {
        Line line = new Line(animeLine.getColor(), animeLine.getWidth(), animeLine.getPenMode());
        Iterator<AnimePoint> iterator = animeLine.getPoints().iterator();
        // The first stored point starts the path and the rest extend it. A line with no points
        // gives an empty path and an empty deque.
        if (iterator.hasNext()) {
            AnimePoint point = iterator.next();
            line.moveTo(point.getX(), point.getY());
        }
        while(iterator.hasNext()) {
            AnimePoint point = iterator.next();
            line.lineTo(point.getX(), point.getY());
        }
        return line;
    }

    public static Collection<Line> createLines(AnimeFrame frame) {
        final Collection<Line> ret = new ArrayList<>();

        for (AnimeLine animeLine : frame.getLines()) {
            ret.add(create(animeLine));
        }

        return ret;
    }
}
