package com.drarivia.jsq

import android.os.Looper
import android.webkit.WebView
import com.drarivia.stubs.ShadowMobile
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Static state outlives a test in Robolectric's sandbox, so each test starts the app afresh. */
fun launchApp(): ActivityController<MainActivity> {
    ShadowMobile.reset()
    for ((name, value) in listOf("tunnel" to VpnController.Tunnel.IDLE, "controlUrl" to null, "lastError" to null)) {
        setVpnController(name, value)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Sets a field of VpnController whose setter is private. */
fun setVpnController(name: String, value: Any?) {
    VpnController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}

/** Waits until the core calls that the service queued, and their posts back, have run. */
fun drainCoreWorker() {
    val worker = DrariviaVpnService::class.java.getDeclaredField("connectionWorker").apply { isAccessible = true }
    (worker.get(null) as ExecutorService).submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)!!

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
