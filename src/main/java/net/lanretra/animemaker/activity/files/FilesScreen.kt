/*
 * Shows saved animations as a scrolling list of cards, each with a thumbnail, last update time,
 * frame count, optional size and a delete button that asks for confirmation first. FilesScreen
 * gets a FilesViewModel built from the given realm and renderer, collects its state, and reloads
 * the files whenever reloadFiles emits a new UUID. MainContent takes only state and callbacks, so
 * the previews can drive it with fixed data. Tapping a card opens CanvasV2Activity for that file
 * and passes the returned upload URL, or null, to onCanvasFinished; deletions reach the view model
 * as Event.Remove.
 */
package net.lanretra.animemaker.activity.files

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.realm.kotlin.Realm
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.canvas.CanvasV2Activity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.theme.AppTheme

@Composable
fun FilesScreen(
    realm: Realm,
    renderer: CachingRenderer,
    reloadFiles: StateFlow<UUID>,
    onCanvasFinished: (uploadedURL: String?) -> Unit
) {
    // The factory runs only when no FilesViewModel exists yet for the current owner; later
    // recompositions get the same instance back, so passing a different realm or renderer
    // afterwards does not reach it.
    val viewModel = viewModel<FilesViewModel>(
        factory = viewModelFactory {
            initializer {
                FilesViewModel(realm, renderer)
            }
        }
    )
    val state by viewModel.state.collectAsState()
    // StateFlow drops emissions equal to the current value, so a reload needs a fresh UUID;
    // emitting the same one again does nothing.
    val uuid by reloadFiles.collectAsState()
    // Keyed on uuid, so loadFiles runs once on first composition and again each time the collected
    // UUID changes.
    LaunchedEffect(uuid) {
        viewModel.loadFiles()
    }
    // getThumbnail is handed over as a suspend function so each row can load its own bitmap in its
    // own effect.
    MainContent(
        state = state,
        getThumbnail = viewModel::getThumbnail,
        onEvent = { viewModel.onReceiveEvent(it) },
        onCanvasFinished = onCanvasFinished
    )
}

@Composable
private fun MainContent(
    state: FilesViewModel.State,
    getThumbnail: suspend (FilesViewModel.Anime) -> ImageBitmap?,
    onEvent: (FilesViewModel.Event) -> Unit,
    onCanvasFinished: (uploadedURL: String?) -> Unit
) {
    LazyColumn {
        // An empty list renders a single message item instead of rows.
        if (state.animes.isEmpty()) {
            item { EmptyView() }
        } else {
            items(state.animes) { anime ->
                AnimeView(anime, getThumbnail, onEvent, onCanvasFinished)
                // The item is compared to the last one with ==, so any item equal to the last also
                // gets the 100 dp gap below it.
                if (state.animes.last() == anime) {
                    Spacer(Modifier.height(100.dp))
                }
            }
        }
    }
}

@Composable
private fun EmptyView() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Text(
            stringResource(R.string.file_list_item_not_found),
            modifier = Modifier
                .background(MaterialTheme.colorScheme.tertiaryContainer)
                .padding(18.dp)
                .fillMaxWidth()
        )
    }
}


@Composable
private fun AnimeView(
    anime: FilesViewModel.Anime,
    getThumbnail: suspend (FilesViewModel.Anime) -> ImageBitmap?,
    onEvent: (FilesViewModel.Event) -> Unit,
    onCanvasFinished: (uploadedURL: String?) -> Unit
) {
    // Starts as null, so the thumbnail box stays blank until getThumbnail returns, and stays blank
    // for good if it returns null.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on anime, so the thumbnail is fetched again when this row gets a different item; the
    // old bitmap stays visible until the new one arrives.
    LaunchedEffect(anime) {
        image = getThumbnail(anime)
    }
    val context = LocalContext.current
    // The callback runs for any result code; with no data intent or no extra, uploadedURL is null
    // and onCanvasFinished is still called.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val uploadedURL = it.data?.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL)
        onCanvasFinished(uploadedURL)
    }
    // Opens the canvas with the file id in the intent; the result comes back through the launcher
    // above.
    Surface(
        onClick = {
            val intent = Intent(context, CanvasV2Activity::class.java)
            intent.putExtra(Const.EXTRA_SELECTED_FILE_ID, anime.id)
            launcher.launch(intent)
        }) {
        Row(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth()
                .height(120.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The box always keeps a 320:480 portrait shape; inside the 120 dp row it is 80 dp
            // wide and 120 dp tall.
            Box(
                modifier = Modifier
                    .aspectRatio(320f / 480f)
                    .background(Color.White)
                    .border(1.dp, Color.LightGray),
                contentAlignment = Alignment.Center
            ) {
                image?.let {
                    // The image keeps the file's own frameRatio inside the box and is centred. For
                    // example, with a ratio of 320/160 = 2 it fits the 80 dp width and is 80 x 40
                    // dp, with white space above and below.
                    Image(
                        it,
                        "",
                        modifier = Modifier.aspectRatio(anime.frameRatio)
                    )
                }
            }
            // The weight makes this column take whatever width is left between the thumbnail and
            // the delete button.
            Column(modifier = Modifier.weight(1f)) {
                // Shows the update time with a 24-hour clock, for example 2024-01-05 14:03:09.
                Text(
                    anime.updatedDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    "${anime.frameCount} ${stringResource(R.string.file_list_item_frames)}",
                    color = MaterialTheme.colorScheme.onSurface
                )
                // The size line appears only when the size is known; rows with a null size show
                // just the date and frame count.
                anime.size?.let { size ->
                    Text("${size.width} x ${size.height}", color = MaterialTheme.colorScheme.onSurface)
                }
                // The weighted spacer fills the leftover height, so the text lines sit at the top
                // of the row.
                Spacer(Modifier.weight(1f))
            }
            RemoveButton(onEvent, anime)
        }
    }
}

@Composable
private fun RemoveButton(onEvent: (FilesViewModel.Event) -> Unit, anime: FilesViewModel.Anime) {
    // Each row keeps its own dialog flag, so confirming deletes only that row's anime.
    var confirmDialog by remember {
        mutableStateOf(false)
    }
    IconButton(
        onClick = {
            confirmDialog = true
        }
    ) {
        Icon(Icons.Default.Delete, contentDescription = null)
    }
    if (confirmDialog) {
        // Event.Remove is sent only from the confirm button; dismissing the dialog or pressing
        // Cancel just closes it.
        AlertDialog(
            onDismissRequest = {
                confirmDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onEvent(FilesViewModel.Event.Remove(anime))
                        confirmDialog = false
                    },
                    colors = ButtonDefaults.textButtonColors()
                        .copy(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text(stringResource(R.string.button_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDialog = false }) {
                    Text(stringResource(R.string.button_cancel))
                }
            },
            text = {
                Text(stringResource(R.string.dialog_delete_file_message))
            }
        )
    }
}

@Preview
@Composable
private fun Preview() {
    // The third entry has a wide 2:1 ratio to show the letterboxing inside the portrait box. Two
    // entries share the id "2", which only matters here because no click is handled.
    val animes = listOf(
        FilesViewModel.Anime(
            "1",
            21,
            LocalDateTime.now(),
            320f / 480f, size = Size(320, 480)
        ),
        FilesViewModel.Anime(
            "2",
            21,
            LocalDateTime.now(),
            320f / 480f, size = null
        ),
        FilesViewModel.Anime(
            "2",
            21,
            LocalDateTime.now(),
            320f / 160f, size = null
        )
    )
    AppTheme {
        MainContent(
            state = FilesViewModel.State(
                animes = animes
            ),
            getThumbnail = { null },
            onEvent = {},
            onCanvasFinished = {}
        )
    }
}

@Preview
@Composable
private fun PreviewEmpty() {
    AppTheme {
        // An empty list, so this preview shows only the not-found message.
        MainContent(
            state = FilesViewModel.State(
                animes = emptyList()
            ),
            getThumbnail = { null },
            onEvent = {},
            onCanvasFinished = {}
        )
    }
}
