/*
 * Shows the launcher screen while setup runs, then forwards to RootActivity, or on failure lets
 * the user share the data file and error text. LauncherScreen gets two callbacks, one for
 * completion and one taking the error message.
 */
package net.lanretra.animemaker.activity.launcher

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import java.io.File
import net.lanretra.animemaker.activity.root.RootActivity
import net.lanretra.animemaker.service.RealmManager

class LauncherActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            LauncherScreen(
                { onCompletion() },
                { sendErrorInformation(it) },
            )
        }
    }

    private fun onCompletion() {
        val intent = Intent(this, RootActivity::class.java)
        // Carries any launch extras over to RootActivity; with none, nothing is added.
        this.intent.extras?.let {
            intent.putExtras(it)
        }
        startActivity(intent)
        // Finishing keeps the launcher off the back stack.
        finish()
    }

    // Lets the user e-mail the database file together with the error message.
    private fun sendErrorInformation(message: String) {
        val file = File(RealmManager.getDataPath())
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "example.animemaker.fileprovider", file)

        val emailIntent = Intent(Intent.ACTION_SEND)

        emailIntent.type = "application/octet-stream"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime Maker / Data Migration Error Report")
        emailIntent.putExtra(Intent.EXTRA_TEXT, message)
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the attached content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(emailIntent, "Send Email"))
    }
}
