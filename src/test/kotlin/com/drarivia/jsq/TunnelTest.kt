/*
 * Tests the VPN tunnel's life cycle, from the page's bridge through DrariviaVpnService to the
 * stubbed core. Connecting asks for VPN consent unless ShadowVpnService.setPrepareResult(null)
 * marks it as given. The service the app starts is then run by hand with runStartedService, and
 * waitFor or drainCoreWorker let the core calls on the service's worker and their posts back to
 * the main looper finish. The static VpnController.tunnel is the state each test checks, along
 * with the script sent to the page, toasts, the foreground notification and whether the tun
 * descriptor is open. Cancel and disconnect tests deliver intents and late consent results in a
 * chosen order, to show that the attempt is dropped.
 */
package com.drarivia.jsq

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.os.Looper
import android.os.SystemClock
import com.drarivia.jsq.VpnController.Tunnel
import com.drarivia.stubs.ShadowMobile
import com.drarivia.stubs.ShadowVpnServiceBuilder
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun open() {
        controller = launchApp()
        activity = controller.get()
    }

    @Test
    fun pageIsToldTheTunnelState() {
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        // A marker script: if onPageFinished for another page sends nothing, "0" stays the last
        // evaluated script.
        webView.evaluateJavascript("0", null)
        client.onPageFinished(webView, "https://example.com/")
        assertEquals("0", shadowOf(webView).lastEvaluatedJavascript)
        client.onPageFinished(webView, VpnController.controlUrl!!)
        assertEquals(stateScript("idle"), shadowOf(webView).lastEvaluatedJavascript)

        // Consent already given, so connect goes straight to connecting, and the main looper posts
        // the new state to the page.
        ShadowVpnService.setPrepareResult(null)
        activity.bridge.connect()
        looper.idle()
        assertEquals(stateScript("connecting"), shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun connectBringsTheTunnelUp() {
        val service = connectTunnel()
        // Connecting also asks for the notification permission, and for that one only.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The builder calls in the order made; the app's own package is left out of the tunnel.
        assertEquals(
            listOf("session Drarivia", "mtu 1400", "address 10.111.222.1/24", "dns 10.111.222.53",
                "route 0.0.0.0/0", "disallow com.drarivia.jsq"),
            ShadowVpnServiceBuilder.established())
        // The descriptor handed to the core with attachTunFD is still open.
        assertTrue(ShadowVpnServiceBuilder.isOpen(ShadowMobile.tunFd()))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("vpn", notification.channelId)
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE)!!.contains("Drarivia"))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(stateScript("connected"), shadowOf(activity.webView).lastEvaluatedJavascript)

        // Connecting again while connected starts no second service.
        activity.bridge.connect()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun deniedPermissionIsShown() {
        activity.bridge.connect()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(Tunnel.IDLE, VpnController.tunnel)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun failedCoreConnectIsShownOnce() {
        // bringUp consumes this failure, so only the next connect fails.
        ShadowMobile.failNextConnect("server unreachable")
        ShadowVpnService.setPrepareResult(null)
        activity.bridge.connect()
        val service = runStartedService()
        // The failure comes from the worker thread, so the main looper is run until the tunnel is
        // idle again.
        waitFor { VpnController.tunnel == Tunnel.IDLE }
        assertEquals("server unreachable", ShadowToast.getTextOfLatestToast())
        // Rendering again does not repeat the error: it is shown once.
        activity.render()
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun noTunnelWithoutTheSystemsConsent() {
        // No prepare result is set, so the app asks for consent through an activity result.
        activity.bridge.connect()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Granted in the dialog, while the system still has no consent: establish() gives null.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        runStartedService()
        waitFor { VpnController.tunnel == Tunnel.IDLE }
        // The message for a missing consent, and no descriptor reaches the core.
        assertEquals("未获得 VPN 授权", ShadowToast.getTextOfLatestToast())
        assertEquals(-1L, ShadowMobile.tunFd())
    }

    @Test
    fun cancelWhileAskingIgnoresTheLateAnswer() {
        activity.bridge.connect()
        val consent = shadowOf(activity).nextStartedActivityForResult
        activity.bridge.cancelConnect()
        // Cancelled before the answer arrives, so a late OK neither connects nor starts the
        // service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(Tunnel.IDLE, VpnController.tunnel)
        assertNull(shadowOf(app).nextStartedService)

        activity.bridge.connect()
        val again = shadowOf(activity).nextStartedActivityForResult
        // A recreated activity gets the old request's result through its registry; the cancel made
        // on it still wins.
        val recreated = controller.recreate().get()
        recreated.bridge.cancelConnect()
        recreated.activityResultRegistry.dispatchResult(again.requestCode, Activity.RESULT_OK, null)
        assertEquals(Tunnel.IDLE, VpnController.tunnel)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun cancelWhileConnectingDropsTheAttempt() {
        ShadowVpnService.setPrepareResult(null)
        activity.bridge.connect()
        val service = runStartedService()
        activity.bridge.cancelConnect()
        // cancelConnect sent the service a further intent; it is delivered as start id 2.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        drainCoreWorker()
        assertEquals(Tunnel.IDLE, VpnController.tunnel)
        assertEquals(-1L, ShadowMobile.tunFd())
        // A cancelled attempt ends silently, with no toast and no descriptor.
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun disconnectTakesTheTunnelDown() {
        val service = connectTunnel()
        val fd = ShadowMobile.tunFd()
        activity.bridge.disconnect()
        // Disconnect reaches the service as an ACTION_DISCONNECT start intent.
        val stop = shadowOf(app).nextStartedService
        assertEquals(DrariviaVpnService.ACTION_DISCONNECT, stop.action)
        service.get().onStartCommand(stop, 0, 2)
        drainCoreWorker()
        // ShadowMobile.disconnect releases the descriptor through ShadowVpnServiceBuilder.
        assertFalse(ShadowVpnServiceBuilder.isOpen(fd))
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(Tunnel.IDLE, VpnController.tunnel)
    }

    @Test
    fun coreCanEndTheTunnel() {
        val service = connectTunnel()
        // /v1/status now reports this reason, which makes the app end the tunnel.
        ShadowMobile.setDisconnectReason("plan expired")
        // Lets the status check scheduled within the next second run; its request runs off the
        // main thread, hence waitFor.
        looper.idleFor(Duration.ofSeconds(1))
        waitFor { VpnController.tunnel == Tunnel.IDLE }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun emptyReasonOrUnreachableStatusKeepsTheTunnel() {
        connectTunnel()
        // An empty reason from a status check keeps the tunnel up.
        looper.idleFor(Duration.ofSeconds(1))
        waitForNextStatusCheck()
        assertEquals(Tunnel.CONNECTED, VpnController.tunnel)

        val controlUrl = VpnController.controlUrl
        // Binds a free loopback port and closes it at once, so the next status request cannot
        // connect.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        setVpnController("controlUrl", "http://127.0.0.1:$closedPort/")
        // Reaches the next check, scheduled 5 s after the last.
        looper.idleFor(Duration.ofSeconds(5))
        waitForNextStatusCheck()
        assertEquals(Tunnel.CONNECTED, VpnController.tunnel)
        setVpnController("controlUrl", controlUrl)
    }

    /** Connects with the VPN consent already given. */
    private fun connectTunnel(): ServiceController<DrariviaVpnService> {
        // Consent already given, so connect starts the service without a dialog.
        ShadowVpnService.setPrepareResult(null)
        activity.bridge.connect()
        val service = runStartedService()
        waitFor { VpnController.tunnel == Tunnel.CONNECTED }
        return service
    }

    /** Runs the service that the app started, as the system would. */
    private fun runStartedService() =
        Robolectric.buildService(DrariviaVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** The status check is done once the next one is scheduled, 5 s on. */
    private fun waitForNextStatusCheck() =
        waitFor { looper.lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 5_000 }

    /**
     * The call is guarded, so a page that lacks the function does not throw.
     */
    private fun stateScript(state: String) = "if (window.slAndroidTunnelState) window.slAndroidTunnelState('$state')"
}
