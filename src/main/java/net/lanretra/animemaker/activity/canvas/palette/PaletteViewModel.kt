package net.lanretra.animemaker.activity.canvas.palette

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.realm.kotlin.Realm
import net.lanretra.animemaker.model.Storage

/**
 * Holds the pen color as the single source of truth; opacity is derived from it rather than stored
 * separately.
 */
class PaletteViewModel(private val realm: Realm, currentColor: Int): ViewModel() {

    class ViewModelFactory(
        private val realm: Realm,
        private val currentPenColor: Int
    ) : ViewModelProvider.Factory{
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PaletteViewModel(realm, currentPenColor) as T
        }
    }

    var currentPenColor = MutableLiveData<Int>(currentColor)
    var opacity : MediatorLiveData<Int>
    var paletteType = MutableLiveData<PaletteType>(PaletteType.Presents)
    var historyColors: MutableLiveData<List<List<String>>> = MutableLiveData()

    init {
        opacity = MediatorLiveData<Int>().also{
            it.addSource(currentPenColor) { color ->
                it.value = (Color.alpha(color) * 100.0 / 255.0).toInt()
            }
        }
        loadColorHistory()
    }

    private fun loadColorHistory() {
        val count = PALETTE_CHIP_WIDHT * PALETTE_CHIP_HEIGHT
        // History may hold fewer entries than the grid; the rest is padded with white so every row
        // is full.
        val colors = Storage.loadColorHistories(realm, count).toMutableList()
        val remain = count - colors.size
        for (i in 0 until remain) {
            colors.add(Color.WHITE)
        }
        val colorStrings = colors.map {
            // ARGB order matches what Color.parseColor accepts for 8-digit strings, so alpha
            // survives the round trip back to PaletteView.
            String.format("#%02X%02X%02X%02X",
                Color.alpha(it),
                Color.red(it),
                Color.green(it),
                Color.blue(it)
            )
        }.chunked(PALETTE_CHIP_WIDHT)
        // postValue rather than setting value directly, so this is also safe to call off the main
        // thread.
        historyColors.postValue(colorStrings)

    }

    fun onPaletteColorSelected(@ColorInt color: Int) {
        currentPenColor.value = color
    }

    fun onHistroyColorSelected(@ColorInt color: Int) {
        currentPenColor.value = color
    }

    fun onPresentsButtonTap() {
        paletteType.value = PaletteType.Presents
    }

    fun onCustomButtonTap() {
        paletteType.value = PaletteType.Custom
    }

    fun onHistoryButtonTap() {
        paletteType.value = PaletteType.History
    }

    fun onCustomPaletteColorChanged(@ColorInt color: Int) {
        currentPenColor.value = color
    }

    fun onOpacityChanged(percent: Int) {
        val c = currentPenColor.value ?: return
        // Inverse of the opacity mapping, also truncating, e.g. 50% gives alpha 127; RGB channels
        // are kept unchanged.
        val alpha = (percent.toDouble() / 100 * 255).toInt()
        val red = Color.red(c)
        val green = Color.green(c)
        val blue = Color.blue(c)
        currentPenColor.value = Color.argb(alpha, red, green, blue)
    }

}
