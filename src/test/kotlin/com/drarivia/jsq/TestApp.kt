package com.drarivia.jsq

import android.os.Looper
import android.webkit.WebView
import com.drarivia.stubs.ShadowMobile
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Static state outlives a test in Robolectric's sandbox, so each test starts the app afresh. */
fun launchApp(): ActivityController<MainActivity> {
    ShadowMobile.reset()
    for ((name, value) in listOf("tunnel" to VpnController.Tunnel.IDLE, "controlUrl" to null, "lastError" to null)) {
        VpnController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** The bridge that the page calls. */
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("DrariviaNative") as MainActivity.WebBridge

/** Runs the main looper until [done], while the app's background threads work. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
