/*
 * Process-wide push token state: the last known token and the listener that hands a refreshed
 * token to the open MainActivity.
 */
package com.mivevex.app

object FcmTokenState {
    @Volatile var cachedToken: String? = null
    @Volatile var onTokenRefreshedListener: ((String) -> Unit)? = null
}
