/*
 * Plain checks of resolveSafeTargetUrl and the chat notification keys, run under Robolectric
 * because chat path parsing goes through android.net.Uri.
 */
package com.mivevex.app

import com.mivevex.app.util.MivevexUrlPolicy.resolveSafeTargetUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    private val home = "https://appsite.example/uye/ana"

    @Test
    fun targetsResolveOnlyToTheAppHost() {
        // Null falls back to home. An accepted relative path is trimmed and placed on the https
        // app origin with its query kept, and an https URL on the www host with explicit port 443
        // passes unchanged.
        assertEquals(home, resolveSafeTargetUrl(null))
        assertEquals("https://appsite.example/posts/1?y=1", resolveSafeTargetUrl(" /posts/1?y=1 "))
        assertEquals("https://appsite.example/authors", resolveSafeTargetUrl("/authors"))
        assertEquals("https://www.appsite.example:443/uye/feed", resolveSafeTargetUrl("https://www.appsite.example:443/uye/feed"))
        for (rejected in listOf(
            "/auth?x=1", "/Logout/", "https://appsite.example/logout", "//evil.example/x", "uye/ana",
            "http://appsite.example/uye", "https://appsite.example:8443/uye", "https://user@appsite.example/uye",
            "https://evil.example/uye", "https://appsite.example.evil.example/", "/uye/\nx", "javascript:alert(1)",
            "/uye/../logout", "/%2E%2E/auth/x", "https://appsite.example/uye/%2e%2e/logout"
        )) {
            // Rejects login and logout paths in any case or with a trailing slash,
            // protocol-relative and schemeless input, http, another port, userinfo, look-alike
            // hosts, control characters, javascript: and dot segments, plain or percent-encoded.
            // Each string is the assertion message, so a failure names it.
            assertEquals(rejected, home, resolveSafeTargetUrl(rejected))
        }
    }

    @Test
    fun chatKeysMatchBetweenPushTargetAndPageUrl() {
        // Query, fragment and trailing slash are dropped and case is folded to lowercase. The bare
        // list path, deeper paths, foreign hosts and protocol-relative input give null.
        assertEquals("/uye/mesaj/5", normalizeChatPath("https://appsite.example/uye/mesaj/5/?tab=1#end"))
        assertEquals("/uye/mesaj/ab", normalizeChatPath("/uye/Mesaj/AB"))
        for (notChat in listOf(null, "", "/uye/mesaj", "/uye/mesaj/5/ek", "https://evil.example/uye/mesaj/5", "//evil.example/uye/mesaj/5")) {
            assertNull(notChat, normalizeChatPath(notChat))
        }
        // Relative and absolute forms give the same tag and id, even with the www host and a
        // trailing slash. Different chats get different ids, and the general channel gets no tag.
        assertEquals(notificationTagFor("mivevex_messages", "/uye/mesaj/5"), notificationTagFor("mivevex_messages", "https://appsite.example/uye/mesaj/5"))
        assertEquals(
            notificationIdFor("mivevex_messages", "/uye/mesaj/5"),
            notificationIdFor("mivevex_messages", "https://www.appsite.example/uye/mesaj/5/")
        )
        assertNotEquals(notificationIdFor("mivevex_messages", "/uye/mesaj/5"), notificationIdFor("mivevex_messages", "/uye/mesaj/6"))
        assertNull(notificationTagFor("mivevex_general", "/uye/mesaj/5"))
    }
}
