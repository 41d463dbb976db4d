/*
 * View binding for R.layout.activity_main, written by hand because the build has no Android Gradle
 * plugin to generate it. One field per view that the code looks up.
 */
package com.mivevex.app.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivevex.app.R

class ActivityMainBinding private constructor(val root: FrameLayout) {
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipeRefresh)
    val webView: WebView = root.findViewById(R.id.webView)
    val topProgress: ProgressBar = root.findViewById(R.id.topProgress)
    val offlineOverlay: LinearLayout = root.findViewById(R.id.offlineOverlay)
    val btnRetryConnection: Button = root.findViewById(R.id.btnRetryConnection)
    val fullscreenContainer: FrameLayout = root.findViewById(R.id.fullscreenContainer)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
