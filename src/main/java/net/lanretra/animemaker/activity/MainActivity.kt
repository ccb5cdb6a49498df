/*
 * Once the window has focus, saves the canvas view's measured size on the current anime and points
 * its frames at it, in one store transaction.
 */
package net.lanretra.animemaker.activity

import android.util.Log

import io.realm.Realm

import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.view.CanvasView

fun MainActivity.ext_onWindowFocusChanged(canvasView: CanvasView) {
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
        val file = Storage.currentFile()
        file.width = canvasView.width
        file.height = canvasView.height
        file.frames.forEach { it.fileId = file.id }
        Log.v("canvas", "$file")
    } }
}
