package net.lanretra.animemaker.activity.canvas

import java.nio.Buffer

/**
 * The pixels of a whole frame (ARGB_8888, width x height) for the canvas view to show.
 */
class RedrawCommand(val buffer: Buffer, val width: Int, val height: Int)
