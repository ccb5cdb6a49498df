/*
 * Lists the three drawing tools a canvas can be set to use.
 */
package net.lanretra.animemaker.activity.canvas

enum class DrawMode {
    Pen,
    Bucket,
    Eraser,
}
