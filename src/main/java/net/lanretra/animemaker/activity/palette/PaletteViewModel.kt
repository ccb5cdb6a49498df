package net.lanretra.animemaker.activity.palette

import android.graphics.Color
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.realm.Realm
import net.lanretra.animemaker.activity.canvas.palette.PaletteType
import net.lanretra.animemaker.model.Storage

/**
 * Holds the pen color as the single source of truth; opacity is derived from it and never set on
 * its own.
 */
class PaletteViewModel(
        currentColor: Int
): ViewModel() {
    var currentPenColor: MutableLiveData<Int>
    var paletteType: MutableLiveData<PaletteType>
    var historyColors: MutableLiveData<List<List<String>>>
    var opacity: MediatorLiveData<Int>

    internal class ViewModelFactory(
            private val currentPenColor: Int
    ) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PaletteViewModel(currentPenColor) as T
    }

    private val realm: Realm

    init {
        currentPenColor = MutableLiveData(currentColor)
        paletteType = MutableLiveData(PaletteType.Presents)
        historyColors = MutableLiveData()
        opacity = MediatorLiveData<Int>().apply {
            addSource(currentPenColor) {
                // Maps alpha 0..255 to a 0..100 percent, truncating; alpha 128 gives 50, alpha 255
                // gives 100.
                value = (Color.alpha(it) * 100.0 / 255.0).toInt()
            }
        }
        realm = Realm.getDefaultInstance()

        loadColorHistory()
    }

    override fun onCleared() {
        super.onCleared()
        // The Realm opened in init is closed with the view model.
        realm.close()
    }

    private fun loadColorHistory() {
        // Runs off the main thread, so the result must go through postValue rather than setting
        // value directly.
        realm.executeTransactionAsync { realm ->
            val count = PALETTE_CHIP_WIDHT * PALETTE_CHIP_HEIGHT
            val histories = Storage.loadColorHistories(realm, count).toMutableList()
            // Pad with empty slots so the palette grid is always full
            repeat(count - histories.size) {
                // -1 is 0xFFFFFFFF, so each empty slot formats as opaque white "#FFFFFFFF".
                histories.add(-1)
            }
            val historyColors = histories.map {
                // Emits ARGB hex with alpha first, eight digits, unlike the six-digit RGB preset
                // strings.
                String.format("#%02X%02X%02X%02X", Color.alpha(it), Color.red(it), Color.green(it), Color.blue(it))
            }.chunked(PALETTE_CHIP_WIDHT)

            this@PaletteViewModel.historyColors.postValue(historyColors)
        }
    }

    fun onPaletteColorSelected(color: Int) {
        currentPenColor.value = color
    }

    fun onHistroyColorSelected(color: Int) {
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

    fun onCustomPaletteColorChanged(color: Int) {
        currentPenColor.value = color
    }

    fun onOpacityChanged(percent: Int) {
        // Inverse of the opacity mapping, keeping RGB; 50 percent gives alpha 127, so a round trip
        // through the slider can lose one alpha step.
        currentPenColor.value?.let { currentPenColor.value = Color.argb((percent.toDouble() / 100.0 * 255.0).toInt(), Color.red(it), Color.green(it), Color.blue(it)) }
    }

}
