/*
 * Creates a new anime file through the view model, then starts the canvas activity for that file
 * through an activity-result launcher, so the caller receives the result.
 */
package net.lanretra.animemaker.activity.root

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import net.lanretra.animemaker.activity.canvas.CanvasV2Activity
import net.lanretra.animemaker.api.Const

class RootCreateAnimeFileAction(private val viewModel: RootViewModel,
                                private val context: Context,
                                private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    /**
     * Must run in a coroutine. It waits for the view model to return the new file, and only then
     * is that file's id put in the intent extra read by the canvas.
     */
    suspend operator fun invoke() {
        val file = viewModel.createAnimeFile()
        val intent = Intent(context, CanvasV2Activity::class.java)
        intent.putExtra(Const.EXTRA_SELECTED_FILE_ID, file.id)
        launcher.launch(intent)
    }
}
