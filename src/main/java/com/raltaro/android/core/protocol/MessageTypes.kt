/*
 * Holds the wire names of the protocol's message types as compile-time string constants, grouped
 * by area: relay and host status, session management, terminal streaming, control acquire, renew,
 * release and revoke, device lifecycle, and a reply for unsupported requests. The names are
 * dot-separated, and replies to list and subscribe requests add a ".result" suffix.
 */
package com.raltaro.android.core.protocol

object MessageTypes {
    const val DEVICE_HELLO = "device.hello"
    const val RELAY_READY = "relay.ready"
    const val RELAY_ERROR = "relay.error"
    const val HOST_ONLINE = "host.online"
    const val HOST_OFFLINE = "host.offline"

    const val SESSIONS_LIST = "sessions.list"
    const val SESSIONS_LIST_RESULT = "sessions.list.result"
    const val SESSION_CREATE = "session.create"
    const val SESSION_CREATED = "session.created"
    const val SESSION_STOP = "session.stop"
    const val SESSION_RENAME = "session.rename"
    const val SESSION_UPDATED = "session.updated"

    const val TERMINAL_SUBSCRIBE = "terminal.subscribe"
    const val TERMINAL_SUBSCRIBE_RESULT = "terminal.subscribe.result"
    const val TERMINAL_SNAPSHOT_REQUEST = "terminal.snapshot.request"
    const val TERMINAL_INPUT = "terminal.input"
    const val TERMINAL_KEY = "terminal.key"
    const val TERMINAL_RESIZE = "terminal.resize"
    const val TERMINAL_SCROLL = "terminal.scroll"
    const val TERMINAL_UNSUBSCRIBE = "terminal.unsubscribe"
    const val TERMINAL_OUTPUT = "terminal.output"
    const val TERMINAL_GAP = "terminal.gap"

    const val CONTROL_ACQUIRE = "control.acquire"
    const val CONTROL_RENEW = "control.renew"
    const val CONTROL_RELEASE = "control.release"
    const val CONTROL_REVOKED = "control.revoked"

    const val DEVICE_HEARTBEAT = "device.heartbeat"
    const val DEVICE_DISCONNECTED = "device.disconnected"
    const val DEVICE_REVOKED = "device.revoked"

    const val REQUEST_NOT_SUPPORTED = "request.not_supported"

    /**
     * The schema version is kept twice, as the integer 1 and as the string "v1" tied to end-to-end
     * encryption, and these are separate constants, so changing one does not change the other.
     */
    const val SCHEMA_VERSION = 1
    const val SCHEMA_VERSION_E2EE = "v1"
}
