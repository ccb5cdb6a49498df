package net.lanretra.animemaker.activity.canvas.palette

/**
 * Which colours the palette shows: the preset grid, a custom colour, or the colours chosen last.
 */
enum class PaletteType {
    /**
     * In PaletteActivity every type except History shows the preset colours.
     */
    Presents,
    Custom,
    History
}
