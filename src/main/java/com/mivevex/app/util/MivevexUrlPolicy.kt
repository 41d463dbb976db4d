/*
 * Decides which URLs count as the app's own and rewrites push targets into absolute HTTPS URLs on
 * the app host. resolveSafeTargetUrl is the entry point. Absolute URLs go through
 * isTrustedMivevexUrl, which parses them and defers to isTrustedMivevexUri for the scheme, host,
 * port, userinfo and authority checks, and their path is then screened by
 * isBlockedExternalTargetPath. Relative paths are screened the same way and then prefixed with the
 * base host. Every rejection returns the same home-page fallback, never null.
 */
package com.mivevex.app.util

import android.net.Uri
import java.util.Locale

/**
 * URL trust policy: which hosts the app treats as its own, which third-party embed hosts are
 * known, and how push target URLs are resolved.
 */
object MivevexUrlPolicy {
    /**
     * Hosts the app treats as its own.
     */
    val trustedHosts: Set<String> = setOf(
        "appsite.example",
        "www.appsite.example"
    )

    /**
     * Third-party video / livestream player hosts that pages embed in iframes.
     */
    val trustedEmbedHosts: Set<String> = setOf(
        "youtube.com",
        "www.youtube.com",
        "youtube-nocookie.com",
        "www.youtube-nocookie.com",
        "player.vimeo.com",
        "dailymotion.com",
        "www.dailymotion.com",
        "geo.dailymotion.com"
    )

    /** Logout and auth paths, which a push target may never open. */
    fun isBlockedExternalTargetPath(path: String?): Boolean {
        // A null path yields false, and matching is case-insensitive after trimming, so '/Logout'
        // and '/auth/x' are blocked while '/authors' is not. Dot segments, plain or percent-encoded,
        // are resolved first as the browser resolves them, so '/uye/%2e%2e/logout' is blocked too.
        val segments = mutableListOf<String>()
        for (s in (path?.trim()?.lowercase() ?: return false).replace("%2e", ".").split('/')) {
            if (s == "..") { if (segments.size > 1) segments.removeAt(segments.lastIndex) } else if (s != ".") segments += s
        }
        val p = segments.joinToString("/")
        return p == "/logout" || p.startsWith("/logout/") ||
            p == "/auth" || p.startsWith("/auth/")
    }

    /**
     * True when [uri] is HTTPS on a trusted host with no userinfo / spoofed authority.
     */
    fun isTrustedMivevexUri(uri: Uri?): Boolean {
        if (uri == null) return false
        val raw = uri.toString()
        // Control characters anywhere in the string reject it before any component is inspected.
        if (raw.any { it == '\u0000' || it.isISOControl() }) return false
        if (!uri.userInfo.isNullOrEmpty()) return false

        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "https" || host !in trustedHosts) return false

        val port = uri.port
        // A port of -1 means none was given, so only an implicit port or an explicit 443 passes.
        if (port != -1 && port != 443) return false

        // Cross-check Uri.getAuthority() against the host Android resolved.
        val authority = uri.authority ?: return false
        return authority.equals(host, ignoreCase = true) ||
            authority.equals("$host:443", ignoreCase = true)
    }

    fun isTrustedMivevexUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val trimmed = url.trim()
        if (trimmed.any { it == '\u0000' || it.isISOControl() }) return false
        // Any exception while parsing counts as untrusted.
        return try {
            isTrustedMivevexUri(Uri.parse(trimmed))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Resolves a push `targetUrl` to a safe HTTPS URL on the app host.
     * Accepts only trusted absolute HTTPS URLs or same-origin relative paths; anything else
     * falls back to the home page.
     */
    fun resolveSafeTargetUrl(raw: String?): String {
        val fallback = "https://appsite.example".trimEnd('/') + "/uye/ana"
        if (raw.isNullOrBlank()) return fallback
        val trimmed = raw.trim()
        if (trimmed.any { it == '\u0000' || it.isISOControl() }) return fallback

        // The prefix test ignores case, and the full trust check below lowercases the scheme and
        // host on its own.
        if (trimmed.startsWith("https://", ignoreCase = true)) {
            if (!isTrustedMivevexUrl(trimmed)) return fallback
            val path = try {
                Uri.parse(trimmed).path
            } catch (_: Exception) {
                null
            }
            if (isBlockedExternalTargetPath(path)) return fallback
            return trimmed
        }

        // A leading '//' is excluded because it is protocol-relative and names a host;
        // '/posts/1?y=1' becomes the base plus that string, while '/auth?x' is checked as '/auth'
        // and falls back.
        if (trimmed.startsWith("/") && !trimmed.startsWith("//")) {
            val pathOnly = trimmed.substringBefore('?').substringBefore('#')
            if (isBlockedExternalTargetPath(pathOnly)) return fallback
            val base = "https://appsite.example".trimEnd('/')
            return base + trimmed
        }

        // Other schemes, plain words and protocol-relative strings all reach this fallback.
        return fallback
    }
}
