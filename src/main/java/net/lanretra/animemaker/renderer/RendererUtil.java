/*
 * Fills the 4-connected region of targetColor around point in place. Pixels are copied into an
 * array, filled one horizontal span at a time with seeds queued for the rows above and below, and
 * written back once.
 */
package net.lanretra.animemaker.renderer;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class RendererUtil {

    /**
     * Scanline flood fill: replaces the connected area of targetColor
     * that contains point with replacementColor.
     */
    public static void floodFill(Bitmap bitmap, Point point, int targetColor, int replacementColor)
    {
        // Filled pixels would still match the target, so equal colors would never finish.
        if(targetColor==replacementColor) return;
        Queue<Point> queue = new LinkedList<Point>();
        queue.add(point);
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixels[] = new int[width*height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        while(queue.size()>0){
            Point n = queue.poll();

            if(n==null) break;

            int w = n.x;
            while(w>=0 && pixels[n.y*width+w]==targetColor) w--;
            // The left scan stops one pixel before the span, at -1 or a non-target pixel.
            w++;
            // Each flag allows one seed per contiguous run above or below, and clears when that
            // run breaks so the next run gets its own seed.
            boolean spanNorth = false;
            boolean spanSouth = false;

            // A seed already filled by an earlier span no longer matches, so its span is empty.
            while(w<width && pixels[n.y*width+w]==targetColor){
                pixels[n.y*width+w] = replacementColor;

                if(!spanNorth && n.y>0 && pixels[(n.y-1)*width+w]==targetColor){
                    queue.add(new Point(w, n.y-1));
                    spanNorth = true;
                }
                else if(spanNorth && n.y>0 && pixels[(n.y-1)*width+w]!=targetColor){
                    spanNorth = false;
                }

                if(!spanSouth && n.y<height-1 && pixels[(n.y+1)*width+w]==targetColor){
                    queue.add(new Point(w, n.y+1));
                    spanSouth = true;
                }
                else if(spanSouth && n.y<height-1 && pixels[(n.y+1)*width+w]!=targetColor){
                    spanSouth = false;
                }
                w++;
            }
        }
        // Nothing reaches the bitmap until this single write-back.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

}
