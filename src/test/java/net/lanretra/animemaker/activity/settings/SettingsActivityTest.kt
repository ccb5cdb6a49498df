/*
 * Drives the settings screen through AppRunner against a test Realm. It covers the version text,
 * the subscription status, the renderer switch, export and import of the store's data file through
 * document pickers, and the buttons that start other screens. setUp opens the store and calls
 * AppRunner.pauseFrames before any activity opens. tearDown closes the activities before it closes
 * the store. Picker answers come back through the activity's Robolectric shadow, and streams
 * registered on the shadow content resolver let the picked URIs read and write in memory.
 */
package net.lanretra.animemaker.activity.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import java.io.ByteArrayOutputStream
import java.io.File
import net.lanretra.animemaker.AppRunner
import net.lanretra.animemaker.R
import net.lanretra.animemaker.RealmTestSupport
import net.lanretra.animemaker.activity.contact.ContactActivity
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.RealmManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun setUp() {
        RealmTestSupport.openRealm()
        AppRunner.pauseFrames()
    }

    @After
    fun tearDown() {
        AppRunner.closeActivities()
        RealmTestSupport.close()
    }

    /**
     * Each call starts a new SettingsActivity. The first test calls it twice to see that the
     * switch state is read back from storage.
     */
    private fun open() = AppRunner.open(SettingsActivity::class.java)

    @Test
    fun showsTheVersionAndTheStoreFailureAndKeepsTheRendererSwitch() {
        val activity = open()
        AppRunner.shows("1.0 (1)")
        val viewModel = AppRunner.awaitViewModel<SettingsViewModel>(activity)
        // The as? cast gives null until the status is a Failure, so the wait ends only on that
        // case.
        AppRunner.await { viewModel.subscriptionStatus.value as? SubscriptionStatus.Failure }

        // Clicks the node that carries a toggleable state, the renderer switch, which must turn
        // Storage.isUseRendererV2 on.
        AppRunner.click { SemanticsProperties.ToggleableState in it.config }
        AppRunner.await { Unit }
        assertTrue(Storage.isUseRendererV2(activity))
        open()
        // A second screen must show a node whose toggleable state is On, so the switch reflects
        // the stored flag and not state held by the first activity.
        AppRunner.await { AppRunner.composeNodes().firstOrNull { it.config.getOrElseNullable(SemanticsProperties.ToggleableState) { null } == ToggleableState.On } }
    }

    @Test
    fun exportCopiesTheDataFileAndImportWritesTheChosenOneOverItAfterConfirming() {
        val activity = open()
        // This is the live Realm's file on disk, so the export can be compared byte for byte and
        // the import's overwrite can be seen afterwards.
        val dataFile = File(RealmManager.realm.configuration.path)
        val exported = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/export")
        // Anything written to the target URI lands in this in-memory buffer.
        shadowOf(activity.contentResolver).registerOutputStream(target, exported)
        AppRunner.click(activity.getString(R.string.settings_export))
        val create = AppRunner.awaitStartedActivity(activity)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // Answers the create-document request as a picker would, handing back the target URI.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        AppRunner.await { Unit }
        assertArrayEquals(dataFile.readBytes(), exported.toByteArray())

        val chosen = "chosen data".toByteArray()
        val source = Uri.parse("content://documents/import")
        // Reads of the source URI give these plain bytes, not a real store file.
        shadowOf(activity.contentResolver).registerInputStream(source, chosen.inputStream())
        AppRunner.click(activity.getString(R.string.settings_import))
        val open = AppRunner.awaitStartedActivity(activity)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(source))
        // Import asks for confirmation in an alert dialog before anything is written, and the
        // positive button accepts.
        val confirm = AppRunner.await { ShadowDialog.getLatestDialog() as? AlertDialog }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRunner.await { Unit }
        // The store was closed before its file was written over; the app asks for a restart.
        assertTrue(RealmManager.realm.isClosed())
        assertArrayEquals(chosen, dataFile.readBytes())
    }

    @Test
    fun supportAndStoreButtonsOpenTheirScreens() {
        val activity = open()
        AppRunner.click(activity.getString(R.string.settings_email))
        assertEquals(ContactActivity::class.java.name, AppRunner.awaitStartedActivity(activity).component?.className)
        AppRunner.click(activity.getString(R.string.settings_twitter))
        assertEquals(Intent.ACTION_VIEW, AppRunner.awaitStartedActivity(activity).action)
        AppRunner.click(activity.getString(R.string.settings_manage_subscription))
        // The subscription button must start a view whose data string is the store's subscription
        // page.
        val store = AppRunner.awaitStartedActivity(activity)
        assertEquals("https://play.google.com/store/account/subscriptions", store.dataString)
    }
}
