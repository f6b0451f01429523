/*
 * Display helpers that check a scanned withdrawal address against the active chain, decide whether
 * a payment counts as open, and format ISO instants in the device locale and zone.
 */
package work.strix.custodydemo

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun scannedWithdrawalAddress(raw: String, chainId: String): String? {
    val clean = raw.trim()
    if (clean.length > 160) return null
    val candidate = if (clean.startsWith("ethereum:")) {
        val match = Regex("""ethereum:(?:pay-)?(0x[0-9a-fA-F]{40})(?:@([0-9]+))?""").matchEntire(clean)
            ?: return null
        val requestedChain = match.groupValues[2]
        // A URI naming another chain is rejected; one without an @ part passes.
        if (requestedChain.isNotBlank() && requestedChain != chainId) return null
        match.groupValues[1]
    } else {
        clean
    }
    // Both paths must yield 0x plus 40 hex digits, and an address whose hex digits are all zero is
    // refused.
    return candidate.takeIf { Regex("""0x[0-9a-fA-F]{40}""").matches(it) && it.drop(2).any { char -> char != '0' } }
}

fun paymentOpen(status: String, expiresAt: String, now: Instant = Instant.now()): Boolean {
    val open = status in setOf("awaiting_payment", "detected", "confirming", "review", "needs_review", "review_required")
    // Only awaiting_payment is checked against expiresAt; other open statuses return true
    // directly.
    if (!open || status != "awaiting_payment") return open
    // An unparseable expiry leaves the payment open.
    return runCatching { Instant.parse(expiresAt).isAfter(now) }.getOrDefault(true)
}

/**
 * Input that fails to parse is returned unchanged.
 */
fun readableTime(value: String, timeOnly: Boolean = false): String = runCatching {
    DateTimeFormatter.ofPattern(if (timeOnly) "HH:mm" else "d MMM · HH:mm", Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault(value)
