/*
 * Runs the VPN as a foreground service: a start intent launches a core connection attempt on a
 * background worker, and on success the main thread builds a TUN interface routing all traffic,
 * hands its descriptor to the core and reports CONNECTED to VpnController. A disconnect intent, a
 * connect failure, a missing VPN grant or a non-empty disconnect reason from the core's status
 * endpoint all end in stopTunnel, which cancels the attempt, closes the TUN, leaves the foreground
 * state and reports back. The connecting and tun fields are only touched on the main thread, while
 * the worker runs the core's connect and disconnect calls.
 */
package com.drarivia.jsq

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.drarivia.mobile.ConnectionAttempt
import com.drarivia.mobile.Mobile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 闪联 VPN 服务：
 *  1. 核心连接成功后用 [VpnService.Builder] 建 TUN（地址/路由/DNS），并用
 *     [VpnService.Builder.addDisallowedApplication] 让自身流量不走 VPN（防环路）；
 *  2. [VpnService.Builder.establish] 拿到 TUN，[ParcelFileDescriptor.detachFd] 后交给核心 [Mobile.attachTunFD]；
 *  3. 以前台服务运行，并定期向核心查询是否要求断开。
 */
class DrariviaVpnService : VpnService() {

    /**
     * Set only after establish succeeds; also serves as the "tunnel is up" flag for expiryCheck.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Non-null from startTunnel until stopTunnel; it is both the busy guard and the identity used
     * to drop results from a cancelled attempt.
     */
    private var connecting: ConnectionAttempt? = null

    /**
     * Any non-disconnect intent, including the null intent of a sticky restart, starts the tunnel;
     * startTunnel ignores it while an attempt is live.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopTunnel()
                stopSelf()
                START_NOT_STICKY
            }
            else -> {
                startTunnel()
                START_STICKY
            }
        }

    private fun startTunnel() {
        if (connecting != null) return

        // Foreground is entered at once, because VpnController launches this service with
        // startForegroundService.
        startForegroundNotification()

        val attempt = Mobile.newConnectionAttempt()
        connecting = attempt
        connectionWorker.execute {
            // runCatching turns any connect exception into a value, so a result is always posted
            // back to the main thread.
            val failure = runCatching { attempt.connect() }.exceptionOrNull()
            monitorHandler.post {
                // If stopTunnel ran or a newer attempt replaced this one in the meantime, the late
                // result is discarded.
                if (connecting !== attempt) return@post
                if (failure == null) {
                    establishTunnel()
                    return@post
                }

                Log.e(TAG, "core connect failed", failure)
                stopTunnel(failure.message ?: "连接失败")
                stopSelf()
            }
        }
    }

    private fun establishTunnel() {
        try {
            val b = Builder().setSession(getString(R.string.app_name))
                .setMtu(TUN_MTU)
                .addAddress(TUN_ADDR, 24)
                .addDnsServer(TUN_DNS)
                .addRoute("0.0.0.0", 0) // 整机默认路由进虚拟网卡；本 App 自身流量由下面 addDisallowedApplication 豁免，防环路

            // 本 App 的流量必须直连，否则走 VPN 会再套一层 → 环路
            try { b.addDisallowedApplication(packageName) } catch (e: Exception) { Log.w(TAG, "addDisallowedApplication: $e") }

            // establish returns null when the app holds no VPN permission.
            val pfd = b.establish() ?: run {
                stopTunnel("未获得 VPN 授权")
                stopSelf()
                return
            }
            tun = pfd
            // detachFd() 把 fd 的所有权交给核心
            val fd = pfd.detachFd()
            Mobile.attachTunFD(fd.toLong())
            VpnController.onTunnelUp()
            // Must be set before the first post, since expiryCheck returns at once while it is
            // false.
            monitorRunning = true
            monitorHandler.postDelayed(expiryCheck, 1000)
        } catch (e: Exception) {
            Log.e(TAG, "startTunnel failed", e)
            stopTunnel(e.message ?: "连接失败")
            stopSelf()
        }
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    // 本服务轮询断开原因的 monitor
    private val monitorHandler = Handler(Looper.getMainLooper())
    @Volatile private var monitorRunning = false

    // 停 VPN：
    //   - error == null  → onTunnelDown（回到 IDLE）
    //   - error != null  → onError 记下原因 + 回 IDLE
    private fun stopTunnel(error: String? = null) {
        // Stopping the monitor first keeps a pending status poll from calling stopTunnel a second
        // time.
        monitorRunning = false
        monitorHandler.removeCallbacks(expiryCheck)
        val attempt = connecting
        connecting = null
        // Mobile.disconnect is queued on the same single-thread worker, so it runs only after a
        // connect still in progress there returns; with no attempt the core call is skipped.
        attempt?.cancel()
        if (attempt != null) {
            connectionWorker.execute {
                try {
                    Mobile.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "Mobile.disconnect: $e")
                }
            }
        }
        try {
            // Close errors are ignored; the detached fd is not closed here, and clearing tun makes
            // a repeat call close nothing.
            tun?.close()
        } catch (_: Exception) {
        }
        tun = null
        stopForegroundCompat()
        // Example: stopTunnel("未获得 VPN 授权") stores that text as lastError, while stopTunnel()
        // returns to IDLE and keeps the previous lastError.
        if (error != null) VpnController.onError(error) else VpnController.onTunnelDown()
    }

    // 隧道建立 1s 后开始、之后每 5s 向核心的 /v1/status 查询 disconnect_reason；
    // 非空表示核心要求断开 → 调 [stopTunnel] 把系统这边的 VPN 也停掉。
    private val expiryCheck = object : Runnable {
        override fun run() {
            if (!monitorRunning || tun == null) return
            // A fresh thread per poll keeps the HTTP request off the main looper.
            Thread {
                val reason = try {
                    // The trailing slash is trimmed, so both "base/" and "base" yield
                    // "base/v1/status"; with no controlUrl the poll counts as "no reason".
                    val url = VpnController.controlUrl?.trimEnd('/')?.plus("/v1/status")
                    if (url == null) {
                        ""
                    } else {
                        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 1500; readTimeout = 1500
                        }
                        try {
                            conn.inputStream.bufferedReader().use { it.readText() }
                                .let { JSONObject(it).optString("disconnect_reason") }
                        } finally { conn.disconnect() }
                    }
                } catch (_: Exception) { "" }
                // 回到主线程处理（stopTunnel 的内部状态不是线程安全的）
                monitorHandler.post {
                    // Rechecked because the tunnel may have stopped while the request was running.
                    if (!monitorRunning || tun == null) return@post
                    if (reason.isNotEmpty()) {
                        Log.i(TAG, "core requested tunnel shutdown: $reason")
                        stopTunnel()
                        stopSelf()
                        return@post
                    }
                    // 无断开原因 → 5s 后再查一次
                    monitorHandler.postDelayed(this, 5000)
                }
            }.start()
        }
    }

    override fun onDestroy() {
        // 服务销毁时若仍有连接则收尾；没有错误信息 → stopTunnel() 走 onTunnelDown() 回到 IDLE
        if (connecting != null) stopTunnel()
        super.onDestroy()
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26; re-creating the same channel id on later starts does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }

        // Android 12+ requires an explicit mutability flag on every PendingIntent.
        val piFlags = PendingIntent.FLAG_IMMUTABLE
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), piFlags
        )

        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_notification_title, getString(R.string.app_name)))
            .setContentText(getString(R.string.vpn_notification_text))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ 需声明前台服务类型 specialUse
            startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    companion object {
        const val ACTION_CONNECT = "com.drarivia.jsq.CONNECT"
        const val ACTION_DISCONNECT = "com.drarivia.jsq.DISCONNECT"
        // TUN 接口的地址、DNS 与 MTU
        private const val TUN_ADDR = "10.111.222.1"
        /**
         * Lies inside the /24 assigned to TUN_ADDR, so DNS queries enter the tunnel.
         */
        private const val TUN_DNS  = "10.111.222.53"
        private const val TUN_MTU  = 1400

        private const val TAG = "DrariviaVpn"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIF_ID = 1
        /**
         * Held in the companion, so one thread is shared by all service instances and keeps
         * connects and disconnects in order.
         */
        private val connectionWorker = Executors.newSingleThreadExecutor()
    }
}
