/*
 * Holds the palette screen's state as LiveData: the current pen colour, which palette tab is
 * shown, the colour-history grid and an opacity percent. The opacity is derived from the pen
 * colour's alpha. The init block creates all values, opens a Realm and starts an async load of the
 * history, so the grid is posted later from a background transaction. Every selection and tab
 * handler only writes `currentPenColor` or `paletteType`. The Realm opened in init stays open
 * until `onCleared`.
 */
package net.lanretra.animemaker.activity.palette

import android.graphics.Color
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.realm.Realm
import net.lanretra.animemaker.activity.canvas.palette.PaletteType
import net.lanretra.animemaker.model.Storage

class PaletteViewModel(
        currentColor: Int
): ViewModel() {
    var currentPenColor: MutableLiveData<Int>
    var paletteType: MutableLiveData<PaletteType>
    var historyColors: MutableLiveData<List<List<String>>>
    var opacity: MediatorLiveData<Int>

    /**
     * Builds the view model with the caller's current pen colour, casting to T whatever
     * `modelClass` was requested.
     */
    internal class ViewModelFactory(
            private val currentPenColor: Int
    ) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PaletteViewModel(currentPenColor) as T
    }

    private val realm: Realm

    init {
        // The starting colour comes from the factory; everything else on the screen reads and
        // writes this one value.
        currentPenColor = MutableLiveData(currentColor)
        paletteType = MutableLiveData(PaletteType.Presents)
        historyColors = MutableLiveData()
        // Percent is recomputed on every pen-colour change and truncated, e.g. alpha 128 gives
        // 128*100/255 = 50.19, so 50; alpha 255 gives 100.
        opacity = MediatorLiveData<Int>().apply {
            addSource(currentPenColor) {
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

    /**
     * Reads stored colours inside an async Realm transaction, so the result leaves the background
     * thread through `postValue`, not `value`.
     */
    private fun loadColorHistory() {
        realm.executeTransactionAsync { realm ->
            val count = PALETTE_CHIP_WIDHT * PALETTE_CHIP_HEIGHT
            val histories = Storage.loadColorHistories(realm, count).toMutableList()
            // Pad with empty slots so the palette grid is always full
            repeat(count - histories.size) {
                // Each empty slot is opaque white, formatted as "#FFFFFFFF".
                histories.add(Color.WHITE)
            }
            // Each colour becomes an 8-digit "#AARRGGBB" string, and the flat list is cut into
            // rows of 12.
            val historyColors = histories.map {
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

    /**
     * Scales a 0–100 percent to an alpha of 0–255 and keeps the RGB, e.g. 50 gives 127; nothing
     * happens while no pen colour is set.
     */
    fun onOpacityChanged(percent: Int) {
        currentPenColor.value?.let { currentPenColor.value = Color.argb((percent.toDouble() / 100.0 * 255.0).toInt(), Color.red(it), Color.green(it), Color.blue(it)) }
    }

}

val PALETTE_CHIP_HEIGHT = 10
val PALETTE_CHIP_WIDHT = 12

/**
 * Ten rows of twelve "#RRGGBB" strings, with no alpha digits, unlike the history strings.
 */
val PRESET_COLORS = listOf(
        // 無彩色
        listOf("#FFFFFF", "#E7E7E7", "#D0D0D0", "#B9B9B9", "#A2A2A2", "#8B8B8B",
                "#737373", "#5C5C5C", "#454545", "#2E2E2E", "#171717", "#000000"),
        listOf("#003649", "#011D57", "#10053B", "#2F073d", "#3c071a", "#5c0801",
                "#5a1c00", "#583300", "#563c00", "#666000", "#4F5404", "#263e0f"),
        listOf("#004d64", "#002f7b", "#1a0a51", "#440c58", "#561028", "#831100",
                "#7B2900", "#7a4900", "#785801", "#8c8602", "#63760a", "#375719"),
        listOf("#016e8f", "#0042a8", "#2c0a77", "#61187d", "#781a3d", "#b51a00",
                "#ac3d00", "#a96800", "#a77c03", "#c3bc00", "#9ba40e", "#4E7A27"),
        listOf("#0089b0", "#0053cd", "#35198d", "#732097", "#91224b", "#d62200",
                "#d04e00", "#ca7e01", "#c89701", "#ede401", "#bcc916", "#659a33"),
        listOf("#00a1d7", "#0061fe", "#4d22b1", "#972abc", "#B82d5e", "#ff4015",
                "#fe6a00", "#ffab01", "#fcc700", "#fefb41", "#d8ec37", "#76ba40"),
        listOf("#02c7fc", "#3a87fe", "#5e2feb", "#be38f2", "#e53b7a", "#fe6150",
                "#ff8748", "#feb33f", "#fdca3e", "#fff76a", "#e4ef66", "#96d35f"),
        listOf("#4fd1f7", "#70a1f6", "#814df5", "#cd54f5", "#e56d98", "#fa8880",
                "#f9a27b", "#fac375", "#fad575", "#f9f391", "#e6ed8c", "#aeda89"),
        listOf("#93e2fd", "#a7c6fe", "#b08bfd", "#e192fd", "#f4a3c0", "#ffb5af",
                "#ffc5ab", "#ffd8a8", "#fde3a8", "#fffab9", "#f1f6b7", "#cce7b5"),
        listOf("#caefff", "#d3e1fe", "#d9c8fe", "#efc9fe", "#f9d2df", "#fedad7",
                "#ffe1d5", "#feebd4", "#fef1d4", "#fdfcdd", "#f6f9d8", "#d3edd3")
)
