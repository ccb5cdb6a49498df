/*
 * A Compose screen with one text field for a message to support and a send button. Sending builds
 * an ACTION_SENDTO mailto intent with a fixed subject and the typed text, and shows it through a
 * chooser. The text is kept only in remembered Compose state.
 */
package net.lanretra.animemaker.activity.contact

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.lanretra.animemaker.R
import net.lanretra.animemaker.theme.AppTheme

/**
 * Lets the user write a message to support; sending opens the user's mail app on it.
 */
class ContactActivity : ComponentActivity() {

    companion object {
        const val SUPPORT_ADDRESS = "support@mail.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember rather than rememberSaveable, so recreating the activity, for example on
            // rotation, starts the message over.
            var message by remember { mutableStateOf("") }
            AppTheme {
                Scaffold { padding ->
                    Column(Modifier.padding(padding).padding(16.dp)) {
                        Text(stringResource(R.string.contact_title))
                        OutlinedTextField(
                            value = message,
                            onValueChange = { message = it },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                            minLines = 5,
                        )
                        // Sends the text exactly as typed, an empty message included; nothing
                        // checks it first.
                        Button(onClick = { send(message) }) {
                            Text(stringResource(R.string.contact_send))
                        }
                    }
                }
            }
        }
    }

    private fun send(message: String) {
        // ACTION_SENDTO with a mailto URI limits the targets to apps that handle mail. The subject
        // and the message travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_ADDRESS"))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject))
            .putExtra(Intent.EXTRA_TEXT, message)
        // Wrapped in a chooser, so the user picks the app each time instead of a saved default.
        startActivity(Intent.createChooser(intent, getString(R.string.contact_send)))
    }
}
