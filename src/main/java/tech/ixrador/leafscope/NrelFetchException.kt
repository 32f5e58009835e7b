package tech.ixrador.leafscope

/**
 * A failed NREL fetch, carrying the HTTP status code when there was one.
 */
class NrelFetchException(
    val httpStatus: Int?,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
