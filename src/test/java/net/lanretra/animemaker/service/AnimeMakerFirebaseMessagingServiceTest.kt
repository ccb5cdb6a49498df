/*
 * Feeds the messaging service RemoteMessage bundles and reads what it posts through Robolectric's
 * shadow NotificationManager. A message with no url posts nothing. A message with a url posts a
 * notification with its title and body on the channel named Notifications. Tapping that
 * notification starts LauncherActivity with the url as an extra. tapIntent repeats this for any
 * link and returns the tap intent.
 */
package net.lanretra.animemaker.service

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import net.lanretra.animemaker.activity.launcher.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimeMakerFirebaseMessagingServiceTest {

    companion object {
        /** A push as FCM delivers it: a notification part, and the link in its data. */
        private fun message(url: String?) = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New comment")
            putString("gcm.n.body", "Someone liked your anime")
            // When url is null the key is left out entirely, which is the no-link case the test
            // checks.
            url?.let { putString("url", it) }
        })

        private fun manager() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

        private fun notifications() = shadowOf(manager())

        /** What tapping the notification of a push with this link starts. */
        fun tapIntent(url: String): Intent {
            Robolectric.setupService(AnimeMakerFirebaseMessagingService::class.java).onMessageReceived(message(url))
            // Takes the last notification posted, since earlier calls may have left others, and
            // returns the intent saved in its PendingIntent.
            return shadowOf(notifications().allNotifications.last().contentIntent).savedIntent
        }
    }

    @Test
    fun aMessageWithALinkPostsANotificationOnItsChannelThatOpensItThroughTheLauncher() {
        val service = Robolectric.setupService(AnimeMakerFirebaseMessagingService::class.java)
        service.onMessageReceived(message(null))
        // A push without a link must post no notification at all.
        assertTrue(notifications().allNotifications.isEmpty())

        service.onMessageReceived(message("https://anime.example/anime/3"))
        val notification = notifications().allNotifications.single()
        assertEquals("New comment", shadowOf(notification).contentTitle)
        assertEquals("Someone liked your anime", shadowOf(notification).contentText)
        assertEquals("Notifications", manager().getNotificationChannel(notification.channelId).name)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LauncherActivity::class.java.name, tap.component?.className)
        assertEquals("https://anime.example/anime/3", tap.getStringExtra("url"))
    }
}
