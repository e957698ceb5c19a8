/*
 * Passes the pairing repository's state and device name through to the pairing screen, and
 * forwards scanned codes and resets to the repository. Each code is trimmed of surrounding
 * whitespace before the repository sees it.
 */
package com.raltaro.android.feature.pairing

import androidx.lifecycle.ViewModel
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.pairing.PairingState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class PairingViewModel @Inject constructor(
    private val pairingRepository: PairingRepository,
) : ViewModel() {
    val state: StateFlow<PairingState> = pairingRepository.state
    val deviceName: String = pairingRepository.deviceName
    fun acceptCode(value: String) = pairingRepository.acceptScannedCode(value.trim())
    fun reset() = pairingRepository.reset()
}
