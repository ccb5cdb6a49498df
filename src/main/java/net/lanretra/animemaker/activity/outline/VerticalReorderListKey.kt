/*
 * Maps a list index to the key of the frame at that index in items.
 */
package net.lanretra.animemaker.activity.outline

class VerticalReorderListKey(
    private val key: (OutlineV3ViewModel.Frame) -> Any?,
    private val items: List<OutlineV3ViewModel.Frame>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
