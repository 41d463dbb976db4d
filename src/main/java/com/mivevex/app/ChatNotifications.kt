/*
 * Chat notification keys. A chat is the page /uye/mesaj/<id>; its tag and id come out the same
 * whether computed from a push targetUrl (relative or absolute) or from the page URL, so opening
 * the chat cancels its notification.
 */
package com.mivevex.app

import android.net.Uri
import com.mivevex.app.util.MivevexUrlPolicy
import java.util.Locale

private val chatPathPattern = Regex("^/uye/mesaj/[^/]+$")

/** "/uye/mesaj/5" for a chat URL or path on the app host, else null. */
fun normalizeChatPath(url: String?): String? {
    val raw = url?.trim().orEmpty()
    if (raw.isEmpty()) return null
    val path = if (raw.startsWith("/") && !raw.startsWith("//")) {
        raw.substringBefore('?').substringBefore('#')
    } else {
        if (!MivevexUrlPolicy.isTrustedMivevexUrl(raw)) return null
        Uri.parse(raw).path ?: return null
    }
    val normalized = path.trimEnd('/').lowercase(Locale.ROOT)
    return normalized.takeIf { chatPathPattern.matches(it) }
}

/** A tag per chat on the messages channel; null for every other notification. */
fun notificationTagFor(channelId: String, target: String?): String? {
    if (channelId != "mivevex_messages") return null
    return normalizeChatPath(target)?.let { "chat:$it" }
}

/** Stable per chat (or per channel and target), so a new push replaces the older one. */
fun notificationIdFor(channelId: String, target: String?): Int {
    val key = notificationTagFor(channelId, target) ?: "$channelId|${target.orEmpty()}"
    return key.hashCode() and 0x7fffffff
}
