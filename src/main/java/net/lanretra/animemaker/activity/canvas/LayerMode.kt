package net.lanretra.animemaker.activity.canvas

/**
 * The layer being edited; rawValue travels in intents.
 */
enum class LayerMode(val rawValue: Int) {
    /**
     * The numbers travel in intents, so existing values must stay unchanged.
     */
    Canvas(0),
    Background(1)
}
