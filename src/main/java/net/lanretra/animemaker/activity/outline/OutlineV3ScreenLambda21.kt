/*
 * Wraps the call to outlineV3ScreenLambda as a function object with one untyped argument. Every
 * other argument is fixed when the object is built, so it can be passed where a one-argument
 * factory over CreationExtras is expected.
 */
package net.lanretra.animemaker.activity.outline

import androidx.lifecycle.viewmodel.CreationExtras
import io.realm.kotlin.Realm
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager

class OutlineV3ScreenLambda21(
    private val realm: Realm,
    private val manager: BillingManager,
    private val renderer: CachingRenderer,
    private val fileId: String,
    private val fileName: String,
    private val function: (Any?) -> Any?,
    private val mode: LayerMode,
) : (Any?) -> Any? {
    override fun invoke(
        creationExtras: Any?,
    ): Any? {
        // The argument is cast without a check, so null or a value of any other type throws before
        // the call is made.
        return outlineV3ScreenLambda(
            realm = realm,
            manager = manager,
            renderer = renderer,
            fileId = fileId,
            fileName = fileName,
            function = function,
            mode = mode,
            extras = creationExtras as CreationExtras,
        )
    }
}
