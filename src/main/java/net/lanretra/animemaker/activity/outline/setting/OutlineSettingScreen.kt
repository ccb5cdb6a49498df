/*
 * Shows a canvas-size setting screen that reads its state from a view model and sends slider and
 * button events back to it. The view model is built from the file ID, screen size, navigation
 * controller, Realm and renderer, and its uiState is collected as Compose state. That state is
 * passed down to the stateless Content composable. Content shows a spinner while the state is
 * null; otherwise it shows width and height sliders and a finish button. The screen keeps no
 * values of its own, so every change goes through the view model.
 */
package net.lanretra.animemaker.activity.outline.setting

import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import io.realm.kotlin.Realm
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.theme.AppTheme

@Composable
fun OutlineSettingScreen(
    fileID: String,
    screenSize: Size,
    navController: NavHostController,
    realm: Realm,
    renderer: CachingRenderer
) {
    // viewModel runs the initializer only when its owner has no instance of this type yet, so
    // later recompositions get the existing view model even if fileID or screenSize change.
    val vm: OutlineSettingViewModel = viewModel(
        initializer = {
            OutlineSettingViewModel(
                fileID,
                screenSize,
                navController,
                realm,
                renderer
            )
        }
    )
    // Each new emission from uiState updates this value and recomposes Content with it.
    val uiState by vm.uiState.collectAsState()
    // remember(vm) reuses the same lambda instances across recompositions, so Content sees equal
    // parameters and can skip work; new lambdas are made only if vm changes.
    Content(
        onChangeWidth = remember(vm) { { vm.onWidthChange(it) } },
        onChangeHeight = remember(vm) { { vm.onHeightChange(it) } },
        onClickDone = remember(vm) { { vm.onDone() } },
        uiState = uiState,
    )
}

/**
 * Content takes only plain values and callbacks, which lets the previews render it without a view
 * model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Content(
    onChangeWidth: (Float) -> Unit,
    onChangeHeight: (Float) -> Unit,
    onClickDone: () -> Unit,
    uiState: OutlineSettingViewModel.UIState?,
) {
    AppTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = "Canvas setting") },
                    actions = {
                    }
                )

            },
            content = { paddingValues ->
                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .verticalScroll(
                            state = rememberScrollState()
                        ),
                    verticalArrangement = spacedBy(16.dp),
                ) {
                    // A null state means nothing has loaded yet. return@Column leaves the Column
                    // content after the spinner, and the code below can use uiState as non-null.
                    if (uiState == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                        return@Column
                    }

                    // The label truncates with toInt, so a width of 1234.9 shows as "Width 1234".
                    Row {
                        Text(
                            text = "Width ${uiState.width.toInt()}",
                            modifier = Modifier.align(Alignment.CenterVertically),
                        )
                        // With valueRange 1..2000 and steps = 0 the slider moves continuously.
                        // Each drag passes the raw Float to onChangeWidth, and the thumb only
                        // moves once the view model sends back a new width.
                        Slider(
                            value = uiState.width,
                            valueRange = 1f..2000f,
                            steps = 0,
                            onValueChange = onChangeWidth,
                            modifier = Modifier
                                .weight(1f)
                                .align(Alignment.CenterVertically),
                            colors = SliderDefaults.colors()
                        )
                    }
                    Row {
                        Text(
                            text = "Height ${uiState.height.toInt()}",
                            modifier = Modifier.align(Alignment.CenterVertically),
                        )
                        // Works like the width slider, but passes no colors argument, so the
                        // Slider's default colors apply.
                        Slider(
                            value = uiState.height,
                            valueRange = 1f..2000f,
                            steps = 0,
                            onValueChange = onChangeHeight,
                            modifier = Modifier
                                .weight(1f)
                                .align(Alignment.CenterVertically)
                        )
                    }
                    // When finishButtonEnabled is false, the button is drawn disabled and does not
                    // call onClickDone.
                    Button(
                        onClick = onClickDone,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF0277BD),
                            contentColor = Color.White,
                        ),
                        enabled = uiState.finishButtonEnabled,
                    ) {
                        Text(text = "FINISH")
                    }
                }
            }
        )
    }
}

/**
 * The previews pass a default UIState, which is not null, so they show the loaded layout instead
 * of the spinner. Their callbacks do nothing, so dragging a slider in the preview does not change
 * its value.
 */
@Preview()
@Composable
private fun Preview() {
    Content(
        onChangeWidth = remember { { } },
        onChangeHeight = remember { { } },
        onClickDone = remember { { } },
        uiState = OutlineSettingViewModel.UIState(),
    )
}

@Preview()
@Composable
private fun Preview2() {
    Content(
        onChangeWidth = remember { { } },
        onChangeHeight = remember { { } },
        onClickDone = remember { { } },
        uiState = OutlineSettingViewModel.UIState(),
    )
}
