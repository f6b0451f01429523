/*
 * Carries the HTTP status, server error code, message and request id as an IOException.
 */
package work.strix.custodydemo

import java.io.IOException

class ApiFailure(
    val status: Int,
    val code: String,
    override val message: String,
    val requestId: String = ""
) : IOException(message)
