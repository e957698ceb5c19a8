package com.raltaro.android.core.data.pairing

import com.raltaro.android.core.protocol.DeviceRegistration
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * One Mac this phone is paired with, keyed by [id].
 */
@Serializable
data class PairedHost(
    val registration: DeviceRegistration,
    val name: String,
    val pairedAtMs: Long,
) {
    /** Host id — mirrors [DeviceRegistration.hostId]. */
    val id: String get() = registration.hostId

    companion object {
        /**
         * The default display name for a Mac: "Mac" + the first four chars of its id (dashes
         * removed), uppercased ⇒ "Mac 0451"; just "Mac" when the id yields nothing.
         */
        fun fallbackName(hostId: String): String {
            // Dashes go before take(4), so "ab-12cd" gives "AB12". Locale.ROOT keeps the
            // uppercasing the same under every device locale.
            val tag = hostId.replace("-", "").take(4).uppercase(Locale.ROOT)
            // An empty id, or one made only of dashes, gives an empty tag.
            return if (tag.isEmpty()) "Mac" else "Mac $tag"
        }
    }
}
