/*
 * Shows a dialog with the given message that offers a rewarded ad, a premium sign-up or cancel.
 * Each of the three buttons closes the dialog first and then runs its action. The ad button is
 * enabled and fully opaque only while AdManager holds a loaded ad; otherwise it is dimmed to 0.2
 * and cannot be pressed.
 */
package net.lanretra.animemaker.service

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import net.lanretra.animemaker.R

class PremiumGuidance {
    companion object {
        fun showPremiumGuidance(
            context: Context,
            message: String,
            watchAd: () -> Unit,
            registerPremiumMember: () -> Unit,
        ) {
            // The view is inflated with no parent because the dialog hosts it.
            val view = LayoutInflater.from(context).inflate(R.layout.premium_guidance, null)
            val dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()

            view.findViewById<TextView>(R.id.Message).text = message
            view.findViewById<Button>(R.id.WatchAdButton).apply {
                isEnabled = AdManager.rewardedAd != null
                alpha = if (isEnabled) {
                    1.0f
                } else {
                    0.2f
                }
                setOnClickListener {
                    dialog.dismiss()
                    watchAd()
                }
            }
            view.findViewById<View>(R.id.RegisterPremiumButton).setOnClickListener {
                dialog.dismiss()
                registerPremiumMember()
            }
            view.findViewById<View>(R.id.CancelButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }
}
