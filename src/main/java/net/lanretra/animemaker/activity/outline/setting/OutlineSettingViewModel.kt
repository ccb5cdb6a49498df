/*
 * Backs a screen that sets the frame size of one stored anime file. The init block reads the
 * file's width and height from Realm on the IO dispatcher, sets each slider range from 100 up to
 * 1.5 times the screen size, and enables Done. Slider callbacks replace the state with an updated
 * copy. onDone writes the chosen size back and clears the renderer's cache only if the size
 * changed, then pops the back stack.
 */
package net.lanretra.animemaker.activity.outline.setting

import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController

import io.realm.kotlin.Realm

import kotlin.ranges.ClosedFloatingPointRange

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer

import timber.log.Timber

class OutlineSettingViewModel(
    private val fileID: String,
    private val screenSize: Size,
    private val navController: NavHostController,
    private val realm: Realm,
    private val renderer: CachingRenderer
) : ViewModel() {

    private val _uiState = MutableStateFlow(UIState())
    val uiState: StateFlow<UIState> = _uiState.asStateFlow()

    data class UIState(
        val width: Float = 320f,
        val height: Float = 480f,
        val widthRange: ClosedFloatingPointRange<Float> = 100f..1000f,
        val heightRange: ClosedFloatingPointRange<Float> = 100f..1000f,
        // Done saves the size, so it waits for the stored size to load.
        val finishButtonEnabled: Boolean = false
    ) {
        // Keeps the preview at the chosen aspect ratio; for example, width 320, height 480 and a
        // preview height of 300 give 300 × (320 / 480) = 200 dp.
        fun previewWidth(previewHeight: Float): Dp = Dp(previewHeight * (width / height))
    }

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val animeFile: AnimeFile = Storage.findAnimeFile(realm, fileID)
            _uiState.value = _uiState.value.copy(
                width = animeFile.width.toFloat(),
                height = animeFile.height.toFloat(),
                widthRange = 100f..screenSize.width * 1.5f,
                heightRange = 100f..screenSize.height * 1.5f,
                finishButtonEnabled = true
            )
        }
    }

    fun onWidthChange(width: Float) {
        _uiState.value = _uiState.value.copy(width = width)
    }

    fun onHeightChange(height: Float) {
        _uiState.value = _uiState.value.copy(height = height)
    }

    fun onDone() {
        viewModelScope.launch(Dispatchers.IO) {
            realm.write {
                val animeFile = Storage.findAnimeFile(this@OutlineSettingViewModel.realm, fileID)
                // toInt drops the fraction, so a slider value of 320.9 is stored and compared as
                // 320, and small moves that leave the integer unchanged count as no change.
                val newWidth = uiState.value.width.toInt()
                val newHeight = uiState.value.height.toInt()
                // Runs only when the stored size differs, so an unchanged size keeps its cached
                // renders.
                if (animeFile.width != newWidth || animeFile.height != newHeight) {
                    Timber.d("Frame size has been changed so delete anime cache")
                    renderer.deleteAnimeCache(animeFile)

                    // findLatest returns the live, writable copy of the file inside this write
                    // transaction; if it gives null, no size is written.
                    findLatest(animeFile)?.let {
                        it.width = newWidth
                        it.height = newHeight
                    }
                }
            }

            // Navigate back on the scope's default (main) dispatcher
            viewModelScope.launch { navController.popBackStack() }
        }
    }
}
