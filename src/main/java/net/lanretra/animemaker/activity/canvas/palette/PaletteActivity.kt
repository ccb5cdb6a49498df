/*
 * A palette screen whose state lives in PaletteViewModel. The view forwards colour taps, the two
 * buttons switch between presets and history, and the seek bar sets opacity. LiveData observers
 * push the view model's values back into the views. The colour handed in seeds both the view model
 * and the view's selection, and Done returns the view model's current pen colour.
 */
package net.lanretra.animemaker.activity.canvas.palette

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.realm

/**
 * Shows the palette for the colour handed in, and hands the chosen colour back with RESULT_OK
 * under the same key. Back without choosing returns nothing.
 */
class PaletteActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CURRENT_PEN_COLOR = "net.lanretra.animemaker.palette.current_pen_color"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_palette)
        // Black when the caller sends no colour.
        val color = intent.getIntExtra(EXTRA_CURRENT_PEN_COLOR, android.graphics.Color.BLACK)
        val viewModel = ViewModelProvider(this, PaletteViewModel.ViewModelFactory(realm, color))
            .get(PaletteViewModel::class.java)

        val paletteView = findViewById<PaletteView>(R.id.paletteView)
        paletteView.setSelectedColor(color)
        paletteView.colorSelectionHandler = { viewModel.onPaletteColorSelected(it) }
        // History is drawn only once its colours have loaded. Any other type, Custom included,
        // shows PRESET_COLORS.
        viewModel.paletteType.observe(this) { type ->
            when (type) {
                PaletteType.History -> viewModel.historyColors.value?.let { paletteView.updateColors(it) }
                else -> paletteView.updateColors(PRESET_COLORS)
            }
            paletteView.invalidate()
        }
        // History colours can arrive after the type is set, so they are drawn here as well, but
        // only while History is the type shown.
        viewModel.historyColors.observe(this) {
            if (viewModel.paletteType.value == PaletteType.History) {
                paletteView.updateColors(it)
                paletteView.invalidate()
            }
        }
        findViewById<Button>(R.id.presetsButton).setOnClickListener { viewModel.onPresentsButtonTap() }
        findViewById<Button>(R.id.historyButton).setOnClickListener { viewModel.onHistoryButtonTap() }

        val opacity = findViewById<SeekBar>(R.id.opacitySeekBar)
        // Sets the bar only when the value differs. Together with the fromUser check below, this
        // keeps a value set here from being sent back to the view model.
        viewModel.opacity.observe(this) { if (opacity.progress != it) opacity.progress = it }
        opacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) viewModel.onOpacityChanged(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<Button>(R.id.doneButton).setOnClickListener {
            // Replies under the same key as the input, so callers read it like the colour they
            // sent.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_CURRENT_PEN_COLOR, viewModel.currentPenColor.value))
            finish()
        }
    }
}
