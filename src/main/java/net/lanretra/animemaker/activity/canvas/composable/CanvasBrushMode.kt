package net.lanretra.animemaker.activity.canvas.composable

/**
 * The brush modes the header's toggles choose between.
 */
enum class CanvasBrushMode {
    /**
     * AnimeLine.PenMode lists the same four modes for stored lines.
     */
    PEN,
    BUCKET,
    ERASER,
    MOVE
}
