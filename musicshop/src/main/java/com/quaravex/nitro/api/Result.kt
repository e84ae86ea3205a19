package com.quaravex.nitro.api

/**
 * Contains the result of a service call. If successful, this will contain an object of type [R].
 *
 * @property httpStatusCode An integer, that typically is treated like the HTTP status code
 * response from a server.
 *
 * @property data The data that was contained in a [Response] object from a service call.
 *
 * @property error When an instance represents a failure, this field may contain an indicator of
 * why the call failed.
 */
sealed class Result<out R> {
    /**
     * Both variants carry a status code, so callers can read it without checking which one they
     * have.
     */
    abstract val httpStatusCode: Int

    /**
     * Result<Nothing> with out-variance lets a Failure stand in for any Result<R>.
     */
    data class Failure(val error: Any?, override val httpStatusCode: Int): Result<Nothing>()
    data class Success<out ContentType>(val data: ContentType, override val httpStatusCode: Int): Result<ContentType>()
}
