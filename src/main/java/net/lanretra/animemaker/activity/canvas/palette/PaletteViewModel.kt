/*
 * Holds the palette screen's state as LiveData: the pen color, an opacity percentage derived from
 * that color's alpha, the palette tab being shown, and a color-history grid. At creation, stored
 * history colors are read through Storage, padded with white to 12 × 10 entries, formatted as
 * #AARRGGBB strings and split into rows of 12, the same string-grid shape that PaletteView draws.
 * Every selection callback writes currentPenColor, and the mediator then recomputes opacity.
 * ViewModelFactory is the way to supply the Realm and the starting pen color.
 */
package net.lanretra.animemaker.activity.canvas.palette

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.realm.kotlin.Realm
import net.lanretra.animemaker.model.Storage

class PaletteViewModel(private val realm: Realm, currentColor: Int): ViewModel() {

    /**
     * Needed because the view model takes constructor arguments, and the default provider factory
     * cannot supply them.
     */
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
        // Converts the alpha channel to a truncated percentage: 255 gives 100, and 128 gives 50
        // because 128 × 100 / 255 is about 50.2.
        opacity = MediatorLiveData<Int>().also{
            it.addSource(currentPenColor) { color ->
                it.value = (Color.alpha(color) * 100.0 / 255.0).toInt()
            }
        }
        loadColorHistory()
    }

    private fun loadColorHistory() {
        // 12 × 10 = 120 slots. If storage returns 30 colors, 90 white entries are appended to fill
        // the grid.
        val count = PALETTE_CHIP_WIDHT * PALETTE_CHIP_HEIGHT
        val colors = Storage.loadColorHistories(realm, count).toMutableList()
        val remain = count - colors.size
        for (i in 0 until remain) {
            colors.add(Color.WHITE)
        }
        // Alpha comes first, so opaque red becomes "#FFFF0000", a form Color.parseColor reads back
        // with alpha intact.
        val colorStrings = colors.map {
            String.format("#%02X%02X%02X%02X",
                Color.alpha(it),
                Color.red(it),
                Color.green(it),
                Color.blue(it)
            )
        }.chunked(PALETTE_CHIP_WIDHT)
        // postValue sets the value asynchronously on the main thread, so observers see the grid
        // after init returns.
        historyColors.postValue(colorStrings)

    }

    /**
     * The palette, history and custom handlers all do the same thing: they replace the pen color,
     * including its alpha, which also updates opacity.
     */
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
        // The color channels are kept and only alpha changes. 50% gives 127 (127.5 truncated),
        // which the opacity mediator reports back as 49.
        val alpha = (percent.toDouble() / 100 * 255).toInt()
        val red = Color.red(c)
        val green = Color.green(c)
        val blue = Color.blue(c)
        currentPenColor.value = Color.argb(alpha, red, green, blue)
    }

}

/**
 * Used both as the column count and as the chunk size for the history rows.
 */
val PALETTE_CHIP_WIDHT = 12
val PALETTE_CHIP_HEIGHT = 10

val PRESET_COLORS = listOf(
    listOf("#FFFFFF","#E7E7E7","#D0D0D0","#B9B9B9","#A2A2A2","#8B8B8B","#737373","#5C5C5C","#454545","#2E2E2E","#171717","#000000"),
    listOf("#003649","#011D57","#10053B","#2F073d","#3c071a","#5c0801","#5a1c00","#583300","#563c00","#666000","#4F5404","#263e0f"),
    listOf("#004d64","#002f7b","#1a0a51","#440c58","#561028","#831100","#7B2900","#7a4900","#785801","#8c8602","#63760a","#375719"),
    listOf("#016e8f","#0042a8","#2c0a77","#61187d","#781a3d","#b51a00","#ac3d00","#a96800","#a77c03","#c3bc00","#9ba40e","#4E7A27"),
    listOf("#0089b0","#0053cd","#35198d","#732097","#91224b","#d62200","#d04e00","#ca7e01","#c89701","#ede401","#bcc916","#659a33"),
    listOf("#00a1d7","#0061fe","#4d22b1","#972abc","#B82d5e","#ff4015","#fe6a00","#ffab01","#fcc700","#fefb41","#d8ec37","#76ba40"),
    listOf("#02c7fc","#3a87fe","#5e2feb","#be38f2","#e53b7a","#fe6150","#ff8748","#feb33f","#fdca3e","#fff76a","#e4ef66","#96d35f"),
    listOf("#4fd1f7","#70a1f6","#814df5","#cd54f5","#e56d98","#fa8880","#f9a27b","#fac375","#fad575","#f9f391","#e6ed8c","#aeda89"),
    listOf("#93e2fd","#a7c6fe","#b08bfd","#e192fd","#f4a3c0","#ffb5af","#ffc5ab","#ffd8a8","#fde3a8","#fffab9","#f1f6b7","#cce7b5"),
    listOf("#caefff","#d3e1fe","#d9c8fe","#efc9fe","#f9d2df","#fedad7","#ffe1d5","#feebd4","#fef1d4","#fdfcdd","#f6f9d8","#d3edd3")
)
