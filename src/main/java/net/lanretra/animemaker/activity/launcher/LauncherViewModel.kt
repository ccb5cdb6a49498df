/*
 * Runs Realm setup on the IO dispatcher once initialize is called and publishes the outcome as a
 * state flow starting at Initializing. Success calls completion, then sets Completed; any
 * Exception is logged and becomes Failed.
 */
package net.lanretra.animemaker.activity.launcher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.service.RealmManager
import timber.log.Timber

class LauncherViewModel(
    private val completion: () -> Unit,
    val sendError: (String) -> Unit
): ViewModel() {

    sealed class State {
        data object Initializing: State()
        data object Completed: State()
        data class Failed(val message: String): State()
    }

    private val _state = MutableStateFlow<State>(State.Initializing)
    val state: StateFlow<State> = _state.asStateFlow()

    fun initialize() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                RealmManager.setupRealm()
                // completion runs on the IO thread, before Completed is set.
                completion()
                _state.value = State.Completed
            }
            catch (e: Exception) {
                Timber.e(e)
                // toString gives the exception class name and its message.
                _state.value = State.Failed(e.toString())
            }
        }
    }
}
