/*
 * Builds the hourly API key as lowercase hex SHA-256 and reports how many milliseconds into the
 * current hour the clock is. Each method reads the clock on its own, so two calls made across an
 * hour's turn describe different hours.
 */
package com.syleria.sdk.util

import java.security.MessageDigest

/**
 * The API key changes every hour: it is the SHA-256 digest of the salt with the number of the
 * current hour since the epoch. The offset tells how far the clock is into that hour, so a 401
 * near the turn of an hour can be told from a wrong key.
 */
class Crypto {
    companion object {
        private const val HOUR_IN_MILLIS = 3600000L

        fun getApikey(): String {
            // Whole hours since the epoch: at 7,300,000 ms this is 2, and "2" is appended to the
            // salt as text.
            val hour = System.currentTimeMillis() / HOUR_IN_MILLIS
            val digest = MessageDigest.getInstance("SHA-256").digest(Constants.APIKEY_SALT.plus(hour).toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        fun getOffsetInMillis(): Long {
            return System.currentTimeMillis() % HOUR_IN_MILLIS
        }
    }
}
