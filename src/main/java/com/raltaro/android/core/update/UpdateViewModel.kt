/*
 * Passes the update repository through to the UI. State comes straight from the repository, and
 * each action forwards to it, with only checkNow started in a coroutine.
 */
package com.raltaro.android.core.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class UpdateViewModel @Inject constructor(
    private val repository: UpdateRepository,
) : ViewModel() {

    val state: StateFlow<UpdateState> = repository.state

    fun checkNow() {
        // Launched in viewModelScope, so the check is cancelled when the ViewModel is cleared.
        viewModelScope.launch { repository.checkNow() }
    }

    fun download() = repository.download()

    @Throws(IOException::class)
    fun install(apk: File, onResult: (Result<Unit>) -> Unit) =
        repository.install(apk, onResult)

    fun dismiss() = repository.dismiss()
}
