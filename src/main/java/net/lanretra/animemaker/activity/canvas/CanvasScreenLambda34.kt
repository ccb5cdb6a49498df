/*
 * Holds a fixed set of screen arguments and exposes them as a function of a Composer and an Int,
 * so one object can be passed wherever such a function is expected.
 */
package net.lanretra.animemaker.activity.canvas

import androidx.compose.runtime.Composer
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import io.realm.kotlin.Realm
import java.io.File
import net.lanretra.animemaker.service.BillingManager

class CanvasScreenLambda34(
    val lifecycleOwner: LifecycleOwner,
    val text: String,
    val realm: Realm,
    val billingManager: BillingManager,
    val file: File,
    val adView: AdView,
    val adSize: AdSize,
    val callback1: (AdView) -> Unit,
    val callback2: (AdView) -> Unit,
    val callback3: (AdView) -> Unit,
    val callback4: (AdView) -> Unit,
    val intArg1: Int,
    val intArg2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Each call passes all stored values unchanged, then the given composer and changed value, to
     * canvasScreenLambda, so repeated calls reuse the same arguments.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        return canvasScreenLambda(lifecycleOwner, text, realm, billingManager, file, adView, adSize, callback1, callback2, callback3, callback4, intArg1, intArg2, composer, changed)
    }
}
