package com.raltaro.android.core.data.pairing

/**
 * The phone-side collection of paired Macs plus the user's current (active) host selection. Pure
 * data with value semantics — no platform dependencies ([PairedHostStore] persists it).
 *
 * Invariants maintained by the mutators:
 * - [hosts] has at most one entry per host id;
 * - [selectedHostId] refers to a host in [hosts], or is null only when [hosts] is empty;
 * - an empty catalog means "nothing is paired".
 */
data class PairedHostCatalog(
    val hosts: List<PairedHost> = emptyList(),
    val selectedHostId: String? = null,
) {
    val isEmpty: Boolean get() = hosts.isEmpty()

    /**
     * The host the app operates against — the selected one if it resolves, otherwise the first
     * host; null when nothing is paired.
     */
    val activeHost: PairedHost?
        get() = selectedHostId?.let { id -> hosts.firstOrNull { it.id == id } } ?: hosts.firstOrNull()

    fun contains(hostId: String): Boolean = hosts.any { it.id == hostId }

    /**
     * Insert a newly paired host, or replace the one with the same id (keeping the current
     * selection). A first-ever host becomes the selection.
     */
    fun upsert(host: PairedHost): PairedHostCatalog {
        val updated = hosts.toMutableList()
        val existing = updated.indexOfFirst { it.id == host.id }
        // Replacing in place keeps the host's position, which matters because remove and of fall
        // back to the first host.
        if (existing >= 0) updated[existing] = host else updated += host
        // The selection is null only when the catalog was empty, so only a first host gets
        // selected here; later upserts never move it.
        return copy(
            hosts = updated,
            selectedHostId = selectedHostId ?: host.id,
        )
    }

    /**
     * Remove a host. If it was active, the selection moves to the first remaining host (null when
     * none remain). No-op for an unknown id.
     */
    fun remove(hostId: String): PairedHostCatalog {
        val remaining = hosts.filterNot { it.id == hostId }
        val nextSelection = when {
            // Removing an unselected or unknown id leaves the selection untouched.
            selectedHostId != hostId -> selectedHostId
            // For example, with hosts [A, B, C], selected B, removing B selects A.
            remaining.isNotEmpty() -> remaining.first().id
            else -> null
        }
        return copy(hosts = remaining, selectedHostId = nextSelection)
    }

    /** Select an existing host. No-op for an unknown id. */
    fun select(hostId: String): PairedHostCatalog =
        if (contains(hostId)) copy(selectedHostId = hostId) else this

    companion object {
        /**
         * Build a catalog from raw fields, normalising the selection so it always points at an
         * existing host (falls back to the first, or null when empty).
         */
        fun of(hosts: List<PairedHost>, selectedHostId: String?): PairedHostCatalog {
            // A stale selected id that matches no host is dropped in favour of the first host.
            val selection = selectedHostId?.takeIf { id -> hosts.any { it.id == id } }
                ?: hosts.firstOrNull()?.id
            return PairedHostCatalog(hosts = hosts, selectedHostId = selection)
        }
    }
}
