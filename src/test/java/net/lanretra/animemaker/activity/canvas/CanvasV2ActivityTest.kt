package net.lanretra.animemaker.activity.canvas

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.runBlocking
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.UploadActivity
import net.lanretra.animemaker.model.Storage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CanvasV2ActivityTest {

    @After
    fun tearDown() {
        AppRunner.closeActivities()
        RealmTestSupport.close()
    }

    @Test
    fun shareOpensTheUploadAndAnUploadedAnimeFinishesTheCanvasWithItsUrl() {
        val realm = RealmTestSupport.openRealm()
        AppRunner.pauseFrames()
        val fileId = runBlocking { realm.write { copyToRealm(Storage.createNewAnime(false)).id } }
        val intent = Intent(RuntimeEnvironment.getApplication(), CanvasV2Activity::class.java)
            .putExtra("extra_selected_file_id", fileId)
        val activity = AppRunner.open(CanvasV2Activity::class.java, intent)

        AppRunner.awaitViewModel<CanvasViewModel>(activity).onUploadButtonDidTap()
        val upload = AppRunner.await { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null } }
        assertEquals(UploadActivity::class.java.name, upload.component?.className)
        assertEquals(fileId, upload.getStringExtra("extra_selected_file_id"))

        shadowOf(activity).receiveResult(upload, Activity.RESULT_OK, Intent().putExtra("extra_uploaded_anime_url", "https://anime.example/anime/9"))
        AppRunner.await { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://anime.example/anime/9", shadowOf(activity).resultIntent.getStringExtra("extra_uploaded_anime_url"))
    }
}
