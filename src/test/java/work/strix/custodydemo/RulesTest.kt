/*
 * Unit tests of the app's pure rules: how Api turns an HTTP error into an ApiFailure, how amounts
 * move between decimal text and six-place atomic units, when a payment counts as open, and which
 * scanned codes give a withdrawal address.
 */
package work.strix.custodydemo

import java.time.Instant
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

class RulesTest {
    private fun failure(status: Int, body: String): ApiFailure {
        val parse = Api::class.java.getDeclaredMethod("parse", Response::class.java).apply { isAccessible = true }
        // Method.invoke wraps what parse throws in an InvocationTargetException, so the ApiFailure
        // is its cause; the !! fails the test if parse returns.
        return runCatching { parse.invoke(Api(), Response.error<Any>(status, body.toResponseBody())) }.exceptionOrNull()!!.cause as ApiFailure
    }

    /**
     * The error object is read first, then detail, then the top level. With no request_id, that
     * field is empty. A non-JSON body falls back to the status.
     */
    @Test fun errorFieldsComeFromErrorThenDetailThenTopLevelElseTheStatus() {
        with(failure(422, """{"error":{"code":"A","message":"from error","request_id":"r1"},"code":"X"}""")) { assertEquals(listOf(422, "A", "from error", "r1"), listOf(status, code, message, requestId)) }
        with(failure(409, """{"detail":{"code":"B","message":"from detail"},"request_id":"r2"}""")) { assertEquals(listOf("B", "from detail", "r2"), listOf(code, message, requestId)) }
        with(failure(400, """{"code":"C","message":"top level"}""")) { assertEquals(listOf("C", "top level", ""), listOf(code, message, requestId)) }
        with(failure(502, "<html>bad gateway</html>")) { assertEquals(listOf("HTTP_502", "Request failed (502)"), listOf(code, message)) }
    }

    @Test fun amountsConvertAndDisplay() {
        assertEquals("1500000", amountToAtomic(" 1.5 "))
        // 0.0000001 has seven decimal places, one more than atomic units hold, so it fails like
        // zero, negatives and non-numbers.
        for (bad in listOf("0", "-1", "0.0000001", "ten")) assertTrue(bad, runCatching { amountToAtomic(bad) }.isFailure)
        assertEquals(listOf("1.5", "0", "\u2014"), listOf("1500000", "0", "x").map { atomicDisplay(it) })
        // Whole numbers are padded to two places, longer ones kept, and non-numbers passed
        // through; only empty input gives the dash.
        assertEquals(listOf("5.00", "1.2345", "abc", "\u2014"), listOf("5", "1.2345", "abc", "").map { exactDisplay(it) })
    }

    @Test fun paymentIsOpenWhileAwaitingBeforeExpiryOrInProgress() {
        val now = Instant.parse("2026-01-01T12:00:00Z")
        assertTrue(paymentOpen("awaiting_payment", "2026-01-01T12:15:00Z", now))
        assertFalse(paymentOpen("awaiting_payment", "2026-01-01T11:59:00Z", now))
        assertTrue(paymentOpen("confirming", "2026-01-01T11:59:00Z", now))
        // An expiry that does not parse leaves an awaiting payment open.
        assertTrue(paymentOpen("awaiting_payment", "soon", now))
        assertFalse(paymentOpen("credited", "2026-01-01T12:15:00Z", now))
    }

    @Test fun scannedAddressMustSuitTheChain() {
        val address = "0x" + "ab12".repeat(10)
        assertEquals(address, scannedWithdrawalAddress(" $address ", "1"))
        assertEquals(address, scannedWithdrawalAddress("ethereum:$address@1", "1"))
        assertEquals(address, scannedWithdrawalAddress("ethereum:pay-$address", "1"))
        assertNull(scannedWithdrawalAddress("ethereum:$address@5", "1"))
        assertNull(scannedWithdrawalAddress("0x" + "0".repeat(40), "1"))
        // A 150-digit chain id is refused even when it matches.
        assertNull(scannedWithdrawalAddress("ethereum:$address@" + "1".repeat(150), "1".repeat(150)))
        assertNull(scannedWithdrawalAddress("0x1234", "1"))
    }
}
