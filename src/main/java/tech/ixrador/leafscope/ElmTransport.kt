package tech.ixrador.leafscope

/**
 * A byte link to an ELM327 adapter (BLE GATT or classic SPP). [ElmClient] speaks the ELM text
 * dialect over it and never needs to know which kind it is.
 */
interface ElmTransport {
    /** Human-readable description for the session log. */
    val label: String
    /** Short link kind, e.g. "BLE" or "SPP". */
    val kind: String
    val isOpen: Boolean

    /** Blocks until the link is usable; throws on failure. */
    fun open()
    fun write(data: ByteArray)
    /** Bytes that can be read right now without blocking. */
    fun available(): Int
    /**
     * Reads up to buf.size bytes and returns the count. Implementations differ: BLE never blocks
     * (0 when nothing is queued), SPP may block until data arrives.
     */
    fun read(buf: ByteArray): Int
    fun close()
}
