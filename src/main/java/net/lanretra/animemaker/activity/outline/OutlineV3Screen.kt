/*
 * Shows a frame outline screen with two destinations, a frame list and a settings page, both
 * driven by one OutlineV3ViewModel. The list screen collects the view model's State and sends the
 * user's actions back as Event values: selecting, adding, copying, removing and reordering frames,
 * and switching layer tabs. It pulls thumbnails through the view model's suspend thumbnail
 * function. A jump button scrolls the list to the selected frame through a one-shot index that the
 * list clears after scrolling. Frame removal goes through a confirmation dialog before its event
 * is sent.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.background as backgroundModifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.realm.kotlin.Realm
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.theme.AppTheme
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable

/**
 * Creates the view model outside the NavHost, so it belongs to the caller's ViewModelStoreOwner
 * and outlives moves between the Top and Setting destinations. The factory lambda runs only when
 * no instance exists yet, so new argument values on recomposition do not reach an existing view
 * model.
 */
@Composable
fun OutlineV3Screen(
    realm: Realm,
    billingManager: BillingManager,
    renderer: CachingRenderer,
    fileId: String,
    selectedFrameId: String,
    transitionHandler: (OutlineV3ViewModel.Transition) -> Unit,
    layerMode: LayerMode,
    screenSize: Size,
) {
    val vm = viewModel<OutlineV3ViewModel> {
        OutlineV3ViewModel(
            realm,
            billingManager,
            renderer,
            fileId,
            selectedFrameId,
            transitionHandler,
            layerMode,
        )
    }

    val navController = rememberNavController()
    // Uses type-safe routes, and Top is the entry screen. Setting is reached only through
    // SettingButton, which is shown only when Storage reports renderer V2.
    NavHost(navController = navController, startDestination = OutlineRoute.Top) {
        composable<OutlineRoute.Top> {
            TopScreen(navController, vm)
        }

        composable<OutlineRoute.Setting> {
            SettingDestination(
                fileId,
                screenSize,
                navController,
                realm,
                renderer,
            )
        }
    }
}

/**
 * Each time the Top destination enters composition, including on return from Setting, the
 * LaunchedEffect restarts and loadFrames is called again. The frame list therefore reloads after
 * settings change.
 */
@Composable
private fun TopScreen(
    navController: NavHostController,
    viewModel: OutlineV3ViewModel,
) {
    val uiState by viewModel.state.collectAsState()

    LaunchedEffect(true) {
        viewModel.loadFrames()
    }

    AppTheme(false) {
        MainContent(
            uiState = uiState,
            thumbnail = { viewModel.thumbnail(it) },
            eventHandler = { viewModel.onReceiveEvent(it) },
            navController = navController,
        )
    }
}

/**
 * Owns the pending jump index. The bottom button sets it from the current state, and
 * VerticalReorderList resets it to null once it has scrolled. Without the reset, a second tap that
 * produced the same index would not change the state and would not trigger another scroll.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainContent(
    uiState: OutlineV3ViewModel.State,
    thumbnail: suspend (frame: OutlineV3ViewModel.Frame) -> ImageBitmap?,
    eventHandler: (OutlineV3ViewModel.Event) -> Unit,
    navController: NavHostController,
) {
    val jumpDestIndex = remember { mutableStateOf<Int?>(null) }
    val context = LocalContext.current
    // Storage is read on every recomposition rather than remembered, so the settings action
    // reflects the current stored value whenever the bar recomposes.
    val isSettingEnabled = Storage.isUseRendererV2(context)

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { OutlineTitle() },
                    actions = {
                        if (isSettingEnabled) {
                            SettingButton(navController)
                        }
                    }
                )
                TabView(
                    selectedTab = uiState.selectedLayer,
                    onSelectTab = { eventHandler(OutlineV3ViewModel.Event.SelectTab(it)) },
                )
            }
        },
        bottomBar = {
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    jumpDestIndex.value = uiState.selectedFrameIndex()
                },
            ) {
                OutlineJumpLabel()
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            VerticalReorderList(
                uiState,
                thumbnail,
                eventHandler,
                jumpDestIndex.value,
            ) {
                // Clear the request once the list has scrolled
                jumpDestIndex.value = null
            }
        }
    }
}

@Composable
private fun SettingButton(
    controller: NavHostController,
) {
    IconButton(onClick = {
        controller.navigate(OutlineRoute.Setting)
    }) {
        OutlineSettingIcon()
    }
}

/**
 * TabRow picks the highlighted tab by position, so the tab order here must match
 * LayerMode.rawValue: 0 for Canvas and 1 for Background. For example, Background with rawValue 1
 * highlights the second tab.
 */
@Composable
private fun TabView(
    selectedTab: LayerMode,
    onSelectTab: (LayerMode) -> Unit,
) {
    TabRow(selectedTabIndex = selectedTab.rawValue) {
        Tab(
            selected = selectedTab.rawValue == 0,
            onClick = {
                onSelectTab(LayerMode.Canvas)
            },
            content = {
                OutlineCanvasTabLabel()
            },
        )
        Tab(
            selected = selectedTab.rawValue == 1,
            onClick = {
                onSelectTab(LayerMode.Background)
            },
            content = {
                OutlineBackgroundTabLabel()
            },
        )
    }
}

/**
 * A drag reports each step as a MoveFrame event with the source and target positions. The rows
 * move only when the view model publishes a reordered frames list, because the list renders
 * state.frames directly.
 */
@Composable
private fun VerticalReorderList(
    state: OutlineV3ViewModel.State,
    thumbnail: suspend (frame: OutlineV3ViewModel.Frame) -> ImageBitmap?,
    eventHandler: (OutlineV3ViewModel.Event) -> Unit,
    jumpDestIndex: Int?,
    onJump: () -> Unit,
) {
    val reorderState = rememberReorderableLazyListState(
        onMove = { from, to ->
            eventHandler(OutlineV3ViewModel.Event.MoveFrame(from, to))
        }
    )

    // Keyed on the index, so each new non-null value starts one scroll. A negative value skips the
    // scroll but still calls onJump. Setting the index to null restarts this effect once more, and
    // that call only sets null to null.
    LaunchedEffect(jumpDestIndex) {
        if (jumpDestIndex != null && jumpDestIndex >= 0) {
            reorderState.listState.scrollToItem(jumpDestIndex)
        }
        onJump()
    }

    // Long-press detection covers the whole list, so a long press anywhere on a row starts a drag,
    // not only on the drag-handle icon.
    LazyColumn(
        modifier = Modifier
            .reorderable(reorderState)
            .detectReorderAfterLongPress(reorderState),
        state = reorderState.listState
    ) {
        // Each frame object is its own item key, and every content type is null. Keys must be
        // unique, so no two frames in the list may be equal. Because the key is the whole frame,
        // any change to a field, such as isSelected or timestamp, makes the row a new item and
        // restarts its thumbnail load.
        items(
            state.frames,
            { it },
            { null },
        ) { frame ->
            FrameView(
                frameRatio = 2f/3f,
                frame = frame,
                thumbnail,
                eventHandler,
            )
        }
    }
}

/**
 * Draws one row with a thumbnail box on the left, its label, timestamp and action buttons in the
 * middle, and a drag-handle icon on the right. The thumbnail and text column share the width in a
 * 1 to 3 ratio by weight.
 */
@Composable
private fun FrameView(
    frameRatio: Float,
    frame: OutlineV3ViewModel.Frame,
    thumbnail: suspend (OutlineV3ViewModel.Frame) -> ImageBitmap?,
    eventHandler: (OutlineV3ViewModel.Event) -> Unit,
) {
    // With no keys, the thumbnail is fetched once per item composition. Until it arrives, or if it
    // returns null, the box stays plain white.
    val image by produceState<ImageBitmap?>(initialValue = null) {
        value = thumbnail(frame)
    }

    Surface(
        onClick = {
            eventHandler(OutlineV3ViewModel.Event.Select(frame.frameId))
        },
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box uses a fixed 2:3 ratio, while the image inside uses frameRatio. A selected
            // frame gets a 2 dp red border, and any other frame gets a 1 dp light gray border.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(2f / 3f)
                    .backgroundModifier(Color.White)
                    .border(
                        width = if (frame.isSelected) 2.dp else 1.dp,
                        color = if (frame.isSelected) Color.Red else Color.LightGray,
                    ),
            ) {
                image?.let {
                    Image(
                        bitmap = it,
                        contentDescription = stringResource(R.string.outline_thumbnail),
                        modifier = Modifier.aspectRatio(frameRatio)
                    )
                }
            }
            Column(
                modifier = Modifier
                    .weight(3f)
            ) {
                Row {
                    Text(
                        text = frame.indexLabel,
                        modifier = Modifier.padding(12.dp)
                    )
                    // The weighted empty Box pushes the timestamp to the row's right edge. The
                    // same spacer in the next row right-aligns the buttons.
                    Box(Modifier.weight(1f))
                    Text(
                        text = frame.timestamp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(12.dp)
                    )
                }
                Row {
                    Box(Modifier.weight(1f))
                    AddButton(eventHandler, frame)
                    // Enabled only when the frame's isCopyable flag is set, so the view model
                    // decides which frames can be copied.
                    TextButton(
                        onClick = {
                            eventHandler(OutlineV3ViewModel.Event.Copy(frame.frameId))
                        },
                        enabled = frame.isCopyable,
                    ) {
                        OutlineCopyLabel()
                    }

                    RemoveButton(eventHandler, frame)
                }
            }
            Image(
                imageVector = Icons.Default.DragHandle,
                contentDescription = stringResource(R.string.outline_drag_handle),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
            )
        }
    }
}

@Composable
private fun AddButton(
    eventHandler: (OutlineV3ViewModel.Event) -> Unit,
    frame: OutlineV3ViewModel.Frame
) {
    TextButton(
        onClick = {
            eventHandler(OutlineV3ViewModel.Event.Add(frame.frameId))
        },
        enabled = frame.isAddable,
    ) {
        OutlineAddLabel()
    }
}

/**
 * The dialog flag is held per row in remember, so each row has its own dialog. A Remove event is
 * sent only from the dialog's confirm button, never from the first tap.
 */
@Composable
private fun RemoveButton(
    eventHandler: (OutlineV3ViewModel.Event) -> Unit,
    frame: OutlineV3ViewModel.Frame
) {
    var confirmDialog by remember { mutableStateOf(false) }
    TextButton(
        onClick = { confirmDialog = true },
        enabled = frame.isRemovable,
        colors = ButtonDefaults.textButtonColors().copy(
            contentColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        OutlineRemoveLabel()
    }

    if (confirmDialog) {
        AlertDialog(
            onDismissRequest = { confirmDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        eventHandler(OutlineV3ViewModel.Event.Remove(frame.frameId))
                        confirmDialog = false
                    },
                    colors = ButtonDefaults.textButtonColors().copy(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    OutlineRemoveLabel()
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDialog = false },
                ) {
                    OutlineCancelLabel()
                }
            },
            text = {
                OutlineRemoveConfirmText()
            }
        )
    }
}

/**
 * Each copy changes exactly one flag, so all five frames differ and satisfy the unique-key rule of
 * the list. Thumbnails return null, so every box shows empty.
 */
@Preview
@Composable
private fun FrameVewPreview() {
    val frame = OutlineV3ViewModel.Frame(
        frameId = "1",
        indexLabel = "1/2",
        isSelected = false,
        isAddable = false,
        isRemovable = false,
        isCopyable = false,
        timestamp = "00:00.00"
    )
    val navController = rememberNavController()
    MainContent(
        uiState = OutlineV3ViewModel.State(
            selectedLayer = LayerMode.Canvas,
            frames = listOf(
                frame,
                frame.copy(isSelected = true),
                frame.copy(isAddable = true),
                frame.copy(isRemovable = true),
                frame.copy(isCopyable = true),
            ),
        ),
        thumbnail = { null },
        eventHandler = {},
        navController = navController
    )
}

/**
 * An empty frames list shows only the bars, with the Background tab highlighted.
 */
@Preview
@Composable
private fun BackgroundPreview() {
    MainContent(
        uiState = OutlineV3ViewModel.State(
            selectedLayer = LayerMode.Background,
            frames = listOf(
            ),
        ),
        thumbnail = { null },
        eventHandler = {},
        navController = rememberNavController(),
    )
}
