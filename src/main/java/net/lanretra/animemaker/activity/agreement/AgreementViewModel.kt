/*
 * Builds the localized terms URL and records agreement, exposing both outcomes as LiveData that
 * AgreementActivity observes.
 */
package net.lanretra.animemaker.activity.agreement

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import net.lanretra.animemaker.R
import net.lanretra.animemaker.service.AgreementService

class AgreementViewModel: ViewModel() {

    val loadWebView = MutableLiveData<String>()
    /**
     * Carries no data; setting Unit only triggers the observer.
     */
    val finishActivity = MutableLiveData<Unit>()

    fun onCreate(context: Context) {
        val langCode = context.resources.getString(R.string.lang_code)
        // The lang_code string resource selects the page, so a value of en gives term_en.html.
        val url = "https://anime-maker.example/term_$langCode.html"
        loadWebView.value = url
    }

    fun onClickAgreeButton(context: Context) {
        AgreementService.agreeWithToS(context)
        finishActivity.value = Unit
    }

}
