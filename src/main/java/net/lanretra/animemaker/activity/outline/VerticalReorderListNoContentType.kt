/*
 * Content-type function that returns null for any item it is given.
 */
package net.lanretra.animemaker.activity.outline

object VerticalReorderListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
