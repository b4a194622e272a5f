/*
 * Shared helpers for the Robolectric tests: access to the USER_DATA preferences that hold the
 * app's session, a fake login that saves a user directly, a wait that pumps the main looper, and a
 * fake request for a link the page follows.
 */
package com.garnoro.spendabor

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

/**
 * commit writes synchronously, so an activity built right after already sees the saved user.
 */
fun logIn(idSekolah: String = "3") = prefs().edit().putString("id_user", "198501012010011001")
    .putString("id_sekolah", idSekolah).putString("nama_lengkap", "Siti Aminah").commit()

// Runs the main looper until the condition holds (Volley answers arrive there), ten seconds at most
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // The condition is checked before each sleep, and at the deadline the loop just ends, leaving
    // the caller's assertion to fail.
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

// A link the page asks the WebView to follow
fun link(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
