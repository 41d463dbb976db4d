/*
 * When a network becomes available, reruns the resume handling on the UI thread.
 */
package com.mivevex.app

import android.net.ConnectivityManager
import android.net.Network

internal class ActivityNetworkCallback(
    private val activity: MainActivity
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { activity.runOnUiThread(ActivityRunnable(activity, 2)) }
}
