/*
 * Fills the 4-connected region of targetColor around a seed point with replacementColor, taking
 * seeds from a queue and filling whole row runs in a copied pixel array, which is written back to
 * the bitmap once at the end.
 */
package net.lanretra.animemaker.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class RendererUtil {

    public static void floodFill(Bitmap bmp, Point pt, int targetColor, int replacementColor) {
        // Equal colors would leave filled pixels still matching the target, so the same runs would
        // be queued and refilled endlessly.
        if(targetColor == replacementColor){
            return;
        }

        Queue<Point> queue = new LinkedList<Point>();
        queue.add(pt);

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // 対象画像のピクセルをコピーしたものを使う
        int[] pixels = new int[w*h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        while (queue.size() > 0) {
            Point n = queue.poll();
            if(n == null){
                break;
            }

            /** Move west until color doesn't match */
            int west = n.x;
            // Ends one past the run's west edge, or at -1; with x=2..5 matching and seed x=4, west
            // becomes 1 and filling starts at x=2.
            while (west >= 0 && pixels[n.y*w+west] == targetColor) {
                west--;
            }

            /** Move east until color doesn't match */
            int east = west+1;
            boolean northSpan = false;
            boolean southSpan = false;
            while (east < w && pixels[n.y*w+east] == targetColor) {

                /** fill pixel with new color */
                pixels[n.y*w+east] = replacementColor;

                // The span flags queue one seed per contiguous matching run above or below, not
                // one per pixel; a run broken by another color gets a new seed.
                if (!northSpan && n.y > 0 && pixels[(n.y-1)*w+east] == targetColor) {
                    queue.add(new Point(east, n.y-1));
                    northSpan = true;
                } else if (northSpan && n.y > 0 && pixels[(n.y-1)*w+east] != targetColor) {
                    northSpan = false;
                }

                if (!southSpan && n.y < h-1 && pixels[(n.y+1)*w+east] == targetColor) {
                    queue.add(new Point(east, n.y+1));
                    southSpan = true;
                } else if (southSpan && n.y < h-1 && pixels[(n.y+1)*w+east] != targetColor) {
                    southSpan = false;
                }
                east++;
            }
        }

        // 塗りつぶし後の配列の反映
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
