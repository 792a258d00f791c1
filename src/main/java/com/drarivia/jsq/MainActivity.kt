/*
 * Hosts a WebView dashboard whose address comes from VpnController.controlUrl and turns page
 * requests into VPN, screenshot, link and upgrade actions. render() runs at creation and on every
 * VpnController change: it loads a changed control URL, re-registers the message listener for that
 * origin and pushes the tunnel state into the page. Page requests arrive through an origin-scoped
 * WebMessageListener, or through an injected JavaScript interface on WebViews without that
 * feature; most end in WebBridge methods that hop to the UI thread. isLocalGui gates these actions
 * by comparing the current page with loadedUrl, while pending VPN consent and photo picks are
 * tracked in waitingForVpnPermission and photoCallback.
 */
package com.drarivia.jsq

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.drarivia.jsq.databinding.ActivityMainBinding

import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var androidUpdate: AndroidUpdate

    /**
     * Last control URL handed to loadUrl; while it is null isLocalGui returns false for every
     * page, so all gated actions are refused.
     */
    private var loadedUrl: String? = null
    private val webBridge = WebBridge()
    /**
     * Evaluated once on first access; true selects the origin-scoped message listener, false the
     * page-wide addJavascriptInterface bridge.
     */
    private val scopedWebBridge by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    }

    /**
     * True between launching the system VPN consent screen and handling its result; it is saved in
     * the instance state so a recreated activity still accepts that result, and it stops startVpn
     * from opening a second dialog.
     */
    private var waitingForVpnPermission = false
    /**
     * The single pending file-chooser callback; it is cleared before being invoked, so it is
     * answered at most once.
     */
    private var photoCallback: ValueCallback<Array<Uri>>? = null

    /**
     * A result is acted on only if a request was still pending; the flag is cleared first, so a
     * result arriving after cancelConnect is ignored.
     */
    private val vpnPrepare = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val wasWaiting = waitingForVpnPermission
        waitingForVpnPermission = false
        if (wasWaiting && it.resultCode == RESULT_OK) {
            VpnController.connect(this)
        } else if (wasWaiting) {
            VpnController.onTunnelDown()
            Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * The answer is ignored; startVpn continues with VPN consent whether or not notifications are
     * allowed.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * The pick is passed on only if it is a content URI and the WebView is still on the local
     * dashboard when the picker returns; otherwise the page receives null.
     */
    private val choosePhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val safeUri = if (uri?.scheme == "content" && isLocalGui(binding.webView.url)) uri else null
        completePhotoSelection(safeUri)
    }

    private fun completePhotoSelection(uri: Uri?) {
        val callback = photoCallback
        photoCallback = null
        callback?.onReceiveValue(uri?.let { arrayOf(it) })
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending-consent flag written by onSaveInstanceState.
        waitingForVpnPermission = savedInstanceState?.getBoolean("waitingForVpnPermission") == true
        androidUpdate = AndroidUpdate(this)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Appends the token to the default agent, so pages can read it from
            // navigator.userAgent.
            userAgentString = "$userAgentString $NATIVE_AGENT_TOKEN"
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                val pageIsLocal = isLocalGui(webView.url)

                // Only single-image requests from the local page go to the photo picker.
                if (!pageIsLocal || fileChooserParams.mode != FileChooserParams.MODE_OPEN || fileChooserParams.isCaptureEnabled) {
                    return false
                }
                if (fileChooserParams.acceptTypes.none { it == "image/*" }) {
                    return false
                }

                // A second request while the picker is open is answered with null at once; the
                // earlier callback stays pending.
                if (photoCallback != null) {
                    filePathCallback.onReceiveValue(null)
                    return true
                }
                
                photoCallback = filePathCallback
                try {
                    choosePhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (e: ActivityNotFoundException) {
                    completePhotoSelection(null)
                }
                return true
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Tunnel state is pushed only into the dashboard, never into pages reached by
                // navigating away.
                if (!isLocalGui(url)) return
                renderTunnelState()
            }
        }
        if (!scopedWebBridge) {
            // Compatibility path for old WebViews. The URL-scoped listener is
            // preferred because an injected JavaScript interface is page-wide.
            binding.webView.addJavascriptInterface(webBridge, "DrariviaNative")
        }

        
        // onChange holds a single listener; onDestroy clears it so the controller no longer
        // references this activity.
        VpnController.onChange = { render() }
        VpnController.ensureDaemon(this)
        render()
    }

    override fun onDestroy() {
        // Any pending photo request is answered with null before the activity goes away.
        completePhotoSelection(null)
        VpnController.onChange = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("waitingForVpnPermission", waitingForVpnPermission)
        super.onSaveInstanceState(outState)
    }

    private fun isLocalGui(url: String?): Boolean {
        val current = url?.toUri() ?: return false
        val loaded = loadedUrl?.toUri() ?: return false
        
        val currentPath = current.encodedPath.orEmpty().ifEmpty { "/" }
        val loadedPath = loaded.encodedPath.orEmpty().ifEmpty { "/" }
        
        return current.scheme == loaded.scheme &&
            current.host == loaded.host &&
            current.port == loaded.port &&
            currentPath == loadedPath
    }

    private fun startVpn() {
        // Repeated connect requests while consent is pending or the tunnel is not IDLE do nothing.
        if (waitingForVpnPermission || VpnController.tunnel != VpnController.Tunnel.IDLE) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // VpnService.prepare returns null when consent was already given, so connect runs
        // directly; otherwise the consent intent is launched.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            waitingForVpnPermission = true
            vpnPrepare.launch(prepare)
        } else {
            VpnController.connect(this)
        }
    }

    fun render() {
        VpnController.controlUrl?.let { url ->
            if (url != loadedUrl) {
                // registerWebBridge must run before loadedUrl changes, because it uses a non-null
                // loadedUrl to detect an earlier registration, and it must precede loadUrl so the
                // new page finds the listener.
                if (scopedWebBridge) registerWebBridge(url)
                loadedUrl = url
                binding.webView.loadUrl(url)
            }
        }
        if (isLocalGui(binding.webView.url)) renderTunnelState()
        // The error is cleared before showing, so each message is toasted only once.
        VpnController.lastError?.let {
            VpnController.lastError = null
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
    }

    private fun renderTunnelState() {
        // The enum name lowercased becomes the argument, e.g. Tunnel.IDLE gives 'idle'; the page
        // function is called only if it exists.
        val state = VpnController.tunnel.name.lowercase()
        binding.webView.evaluateJavascript(
                "if (window.slAndroidTunnelState) window.slAndroidTunnelState('$state')",
                null
            )
    }

    private fun registerWebBridge(controlUrl: String) {
        val controlOrigin = controlUrl.toUri()
        val allowedOrigin = "${controlOrigin.scheme}://${controlOrigin.encodedAuthority}"
        // loadedUrl is non-null only after an earlier registration on this path, so the previous
        // listener is removed before adding the new one.
        if (loadedUrl != null) {
            // A replacement dashboard must not inherit bridge registrations.
            WebViewCompat.removeWebMessageListener(binding.webView, "DrariviaNativeMessages")
        }
        WebViewCompat.addWebMessageListener(
            binding.webView,
            "DrariviaNativeMessages",
            setOf(allowedOrigin)
        ) { view, message, _, isMainFrame, _ ->
            if (!isMainFrame || !isLocalGui(view.url) ||
                message.type != WebMessageCompat.TYPE_STRING
            ) {
                return@addWebMessageListener
            }
            val request = try {
                JSONObject(message.data ?: return@addWebMessageListener)
            } catch (e: JSONException) {
                return@addWebMessageListener
            }
            // Unknown or missing actions do nothing; optString yields "" for absent keys, which
            // openUrl rejects by its scheme check.
            when (request.optString("action")) {
                "connect" -> webBridge.connect()
                "cancelConnect" -> webBridge.cancelConnect()
                "disconnect" -> webBridge.disconnect()
                "captureSupportScreenshot" -> webBridge.captureSupportScreenshot()
                "openUrl" -> webBridge.openUrl(request.optString("url"))
                "downloadUpgrade" -> androidUpdate.download(request.optString("url"))
            }
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each method posts its
     * work to the UI thread before touching views or controller state.
     */
    inner class WebBridge {
        @JavascriptInterface
        fun connect() { runOnUiThread { startVpn() } }

        @JavascriptInterface
        fun disconnect() { runOnUiThread { VpnController.disconnect(this@MainActivity) } }

        @JavascriptInterface
        fun cancelConnect() {
            runOnUiThread {
                // Clearing the flag makes vpnPrepare ignore the consent result when it eventually
                // arrives, and the tunnel is reported down right away.
                if (waitingForVpnPermission) {
                    // A system permission dialog is not a daemon operation and
                    // cannot be interrupted synchronously.
                    waitingForVpnPermission = false
                    VpnController.onTunnelDown()
                } else VpnController.disconnect(this@MainActivity)
            }
        }

        @JavascriptInterface
        fun captureSupportScreenshot() {
            runOnUiThread {
                val webView = binding.webView
                if (!isLocalGui(webView.url) || webView.width == 0 || webView.height == 0) return@runOnUiThread
                // Limits the longer edge to SCREENSHOT_MAX_EDGE without upscaling: 1080x2400 gives
                // scale 1600/2400 ≈ 0.667 and a 720x1600 bitmap, while 800x1200 keeps scale 1;
                // maxOf(1, …) keeps both sides at least one pixel.
                val maxEdgeScale = SCREENSHOT_MAX_EDGE.toFloat() / maxOf(webView.width, webView.height)
                val scale = minOf(1f, maxEdgeScale)
                val screenshot = Bitmap.createBitmap(
                    maxOf(1, (webView.width * scale).roundToInt()),
                    maxOf(1, (webView.height * scale).roundToInt()),
                    Bitmap.Config.ARGB_8888
                )
                // If JPEG compression fails the page still gets the event, with an empty string;
                // finally recycles the bitmap even when drawing throws.
                val dataUri = try {
                    Canvas(screenshot).apply {
                        scale(scale, scale)
                        webView.draw(this)
                    }
                    ByteArrayOutputStream().use { output ->
                        if (!screenshot.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_QUALITY, output)) return@use ""
                        "data:image/jpeg;base64," +
                            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                    }
                } finally {
                    screenshot.recycle()
                }
                // JSONObject.quote turns the data URI into an escaped JavaScript string literal.
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('sl-support-screenshot',{detail:${JSONObject.quote(dataUri)}}))",
                    null
                )
            }
        }

        @JavascriptInterface
        fun openUrl(url: String) {
            val uri = url.toUri()
            // Only http and https links are opened; anything else is silently dropped before
            // reaching the UI thread.
            if (uri.scheme != "https" && uri.scheme != "http") return
            runOnUiThread {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // With no app to handle the link, the URL is shown so the user can still see
                    // it.
                    Toast.makeText(this@MainActivity, url, Toast.LENGTH_LONG).show()
                }
            }
        }

        @JavascriptInterface
        fun downloadUpgrade(url: String) {
            runOnUiThread {
                // This path checks isLocalGui itself; the message-listener path has already
                // checked it before calling androidUpdate.download.
                if (isLocalGui(binding.webView.url)) androidUpdate.download(url)
            }
        }
    }

    private companion object {
        private const val NATIVE_AGENT_TOKEN = "ShanlianPhotoPicker/1"
        /**
         * JPEG quality on the 0–100 scale used by Bitmap.compress.
         */
        private const val SCREENSHOT_QUALITY = 78
        /**
         * Maximum length in pixels of the screenshot's longer side.
         */
        private const val SCREENSHOT_MAX_EDGE = 1600
    }
}
