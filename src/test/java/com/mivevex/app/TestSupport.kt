package com.mivevex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Application get() = RuntimeEnvironment.getApplication()

/** The phone's default network, with or without internet. */
fun setOnline(online: Boolean) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun launch(intent: Intent? = null, online: Boolean = true): ActivityController<MainActivity> {
    setOnline(online)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}
