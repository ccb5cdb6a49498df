/*
 * The first screen. It creates a LauncherViewModel holding the two callbacks, starts its
 * initialization once, and renders its state flow. Any state other than Failed shows a spinner.
 * Failed shows the error message and a button that passes that message to sendError.
 */
package net.lanretra.animemaker.activity.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.lanretra.animemaker.R
import net.lanretra.animemaker.theme.AppTheme

/**
 * Progress while the store opens; if it cannot, the error with a button that sends it.
 */
@Composable
fun LauncherScreen(completion: () -> Unit, sendError: (String) -> Unit) {
    // The factory runs only when this owner has no LauncherViewModel yet, so the callbacks kept
    // are those from that first creation; lambdas passed in later recompositions are not used.
    val viewModel = viewModel<LauncherViewModel>(
        factory = viewModelFactory { initializer { LauncherViewModel(completion, sendError) } }
    )
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so initialize starts when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.initialize()
    }
    AppTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Binding state to a local lets the Failed branch read message; a delegated
                // property cannot be smart-cast.
                when (val current = state) {
                    is LauncherViewModel.State.Failed -> {
                        Text(stringResource(R.string.launcher_failed))
                        Text(current.message, modifier = Modifier.padding(vertical = 16.dp))
                        // Sends the message shown on screen.
                        Button(onClick = { viewModel.sendError(current.message) }) {
                            Text(stringResource(R.string.launcher_send_error))
                        }
                    }
                    else -> CircularProgressIndicator()
                }
            }
        }
    }
}
