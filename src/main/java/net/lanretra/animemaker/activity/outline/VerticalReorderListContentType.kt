/*
 * Maps an index to the content type of the item at that index; an out-of-range index throws.
 */
package net.lanretra.animemaker.activity.outline

class VerticalReorderListContentType(
    private val contentType: (OutlineV3ViewModel.Frame) -> Any?,
    private val items: List<OutlineV3ViewModel.Frame>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
