/*
 * Process-wide holder of the tunnel state shared by the UI and the VPN service. ensureDaemon
 * starts the core daemon once and stores its controlUrl, which the service polls; connect moves to
 * CONNECTING and starts the service, whose callbacks then move the state to CONNECTED or back to
 * IDLE. Every change is reported through onChange, posted to the main thread.
 */
package com.drarivia.jsq

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.drarivia.mobile.Mobile

/**
 * 把「拉起/关闭 VPN」这件事抽出来，供各处共用。
 *
 * 状态机（Tunnel enum）：
 *   IDLE ──connect()──▶ CONNECTING ──service ok──▶ CONNECTED
 *      ▲                       │
 *      └────onError / onTunnelDown ──┘
 */
object VpnController {
    private const val TAG = "VpnController"

    enum class Tunnel { IDLE, CONNECTING, CONNECTED }

    @Volatile var tunnel: Tunnel = Tunnel.IDLE
        private set
    @Volatile var controlUrl: String? = null
        private set
    /** 最近一次失败的简短原因。 */
    @Volatile var lastError: String? = null

    private val main = Handler(Looper.getMainLooper())

    /** 状态变化回调，在主线程调用。 */
    var onChange: (() -> Unit)? = null

    /** 拉起后台 daemon 并拿到它的 control URL（幂等）。 */
    fun ensureDaemon(context: Context) {
        // Only a success sets controlUrl, so after a failed start the next call tries again.
        if (controlUrl != null) return
        try {
            val url = Mobile.startDaemon(context.filesDir.absolutePath)
            Log.i(TAG, "daemon ready: $url")
            controlUrl = url
            notifyChange()
        } catch (e: Exception) {
            Log.e(TAG, "startDaemon failed", e)
        }
    }

    /**
     * 发起连接：状态切到 CONNECTING 并以前台服务方式启动 DrariviaVpnService。
     * 非 IDLE 时直接返回，不会重复起服务。
     */
    fun connect(context: Context) {
        // Blocks both CONNECTING and CONNECTED; only the service's onTunnelDown or onError returns
        // the state to IDLE.
        if (tunnel != Tunnel.IDLE) return
        update(Tunnel.CONNECTING)
        val i = Intent(context, DrariviaVpnService::class.java).setAction(DrariviaVpnService.ACTION_CONNECT)
        ContextCompat.startForegroundService(context, i)
    }

    /**
     * The state is left unchanged here; IDLE arrives once the service's stopTunnel reports back.
     */
    fun disconnect(context: Context) {
        val i = Intent(context, DrariviaVpnService::class.java).setAction(DrariviaVpnService.ACTION_DISCONNECT)
        context.startService(i)
    }

    // —— 由 VpnService 回调 ——

    internal fun onTunnelUp() {
        update(Tunnel.CONNECTED)
    }

    internal fun onTunnelDown() {
        update(Tunnel.IDLE)
    }

    /**
     * A null message keeps the previous lastError.
     */
    internal fun onError(msg: String? = null) {
        if (msg != null) lastError = msg
        update(Tunnel.IDLE)
    }

    private fun update(t: Tunnel) {
        tunnel = t
        notifyChange()
    }

    private fun notifyChange() {
        // Always posted, so the listener runs later on the main thread and reads state as of that
        // moment.
        main.post { onChange?.invoke() }
    }
}
