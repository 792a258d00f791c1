/*
 * Tests MainActivity's WebView setup and the native bridge that the dashboard page calls. Each
 * test launches a fresh app with launchApp, acts through activity.bridge, the WebView's chrome
 * client or a posted web message, and checks Robolectric's record of loaded URLs, evaluated
 * scripts, started activities and toasts. The two shadows at the end of the file make
 * WEB_MESSAGE_LISTENER look supported and capture the listener the app adds, so that messages from
 * the page can be posted directly.
 */
package com.drarivia.jsq

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.drarivia.stubs.ShadowMobile
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensTheDashboard() {
        val activity = launchApp().get()
        // ShadowMobile.startDaemon records the directory the app passes, which must be filesDir.
        assertEquals(activity.filesDir.absolutePath, ShadowMobile.dataDir())
        // launchApp resets controlUrl to null, so this also shows the app set it during start-up
        // before loading it.
        assertEquals(VpnController.controlUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        // The token field is private, so it is read by reflection.
        val token = MainActivity::class.java.getDeclaredField("NATIVE_AGENT_TOKEN").apply { isAccessible = true }.get(null)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" $token"))
        // The bridge getter casts the "DrariviaNative" interface, so this only passes if the app
        // registered it.
        assertNotNull(activity.bridge)
    }

    @Test
    @Config(shadows = [MessageListenerWebViewFeature::class, MessageListenerWebViewCompat::class])
    fun messageListenerDispatchesJsonActions() {
        val activity = launchApp().get()
        // With the message listener available, the app adds no JavaScript interface at all.
        assertNull(shadowOf(activity.webView).getJavascriptInterface("DrariviaNative"))
        // A message that is not JSON is dropped without starting anything.
        MessageListenerWebViewCompat.post(activity.webView, "not json")
        assertNull(shadowOf(activity).nextStartedActivity)

        // The JSON "action" field selects the bridge call; "openUrl" starts a view of the given
        // URL.
        MessageListenerWebViewCompat.post(activity.webView, """{"action":"openUrl","url":"https://example.com/help"}""")
        assertEquals("https://example.com/help", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun supportScreenshotIsAScaledJpeg() {
        val activity = launchApp().get()
        val webView = activity.webView
        // Robolectric's WebView takes no frame from layout(): its size is set directly.
        webView.right = 2400
        webView.bottom = 1080
        // Capture works from the WebView's 2400 × 1080 frame set above.
        activity.bridge.captureSupportScreenshot()

        val script = shadowOf(webView).lastEvaluatedJavascript
        // The image is sent back by dispatching an 'sl-support-screenshot' event; take(80) keeps
        // the failure message short.
        assertTrue(script.take(80), script.startsWith("window.dispatchEvent(new CustomEvent('sl-support-screenshot',{detail:"))
        // Wrapping the detail in brackets lets JSONArray parse it as a JSON string, undoing the
        // escapes of the script literal.
        val detail = JSONArray("[" + script.substringAfter("{detail:").removeSuffix("}))") + "]").getString(0)
        assertTrue(detail.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(detail.substringAfter(','), Base64.DEFAULT)
        val image = ImageIO.read(ByteArrayInputStream(jpeg))
        // Scaled by two thirds on both sides: 2400 × 2/3 = 1600 and 1080 × 2/3 = 720, so the
        // aspect ratio is kept.
        assertEquals(1600, image.width)
        assertEquals(720, image.height)
    }

    @Test
    fun noScreenshotOfAnotherPage() {
        val activity = launchApp().get()
        activity.webView.right = 300
        activity.webView.bottom = 200
        activity.webView.loadUrl("https://example.com/")
        activity.bridge.captureSupportScreenshot()
        assertEquals("https://example.com/", shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(shadowOf(activity.webView).lastEvaluatedJavascript.orEmpty().contains("sl-support-screenshot"))
    }

    @Test
    fun opensOnlyWebLinks() {
        val activity = launchApp().get()
        activity.bridge.openUrl("https://example.com/terms")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/terms", opened.dataString)

        // An intent: URL is refused, and no activity is started.
        activity.bridge.openUrl("intent://example.com/#Intent;end")
        assertNull(shadowOf(activity).nextStartedActivity)

        // From here, starting an activity nothing resolves fails, so the http link cannot be
        // opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.bridge.openUrl("http://example.com/")
        // When it cannot open the link, the app shows the URL itself in a toast.
        assertEquals("http://example.com/", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun photoPickerAnswersTheLocalPage() {
        val activity = launchApp().get()
        val chooser = shadowOf(activity.webView).webChromeClient
        var picked: Array<Uri>? = null
        // Returning true tells WebView the app answers this request.
        assertTrue(chooser.onShowFileChooser(activity.webView, { picked = it }, params("image/*")))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)

        val photo = Uri.parse("content://media/picker/0/photo/1")
        // The picked URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())
    }

    @Test
    fun photoPickerGivesNoFileWhenItCannot() {
        val activity = launchApp().get()
        val chooser = shadowOf(activity.webView).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        assertTrue(chooser.onShowFileChooser(activity.webView, { answers += it }, params("image/*")))
        // A second request while one is pending is answered null at once; the first stays open.
        assertTrue(chooser.onShowFileChooser(activity.webView, { answers += it }, params("image/*")))
        assertEquals(listOf(null), answers)
        val request = shadowOf(activity).nextStartedActivityForResult
        // Cancelling the picker answers the first request with null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With no picker to resolve, the request is still claimed but answered null at once.
        assertTrue(chooser.onShowFileChooser(activity.webView, { answers += it }, params("image/*")))
        assertEquals(listOf(null, null, null), answers)
    }

    @Test
    fun otherFileRequestsAreLeftToWebView() {
        val activity = launchApp().get()
        val chooser = shadowOf(activity.webView).webChromeClient
        // Types other than images, and capture requests, return false so WebView handles them.
        assertFalse(chooser.onShowFileChooser(activity.webView, {}, params("application/pdf")))
        assertFalse(chooser.onShowFileChooser(activity.webView, {}, params("image/*", capture = true)))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    /**
     * Minimal FileChooserParams: one accept type, open mode and an optional capture flag.
     */
    private fun params(type: String, capture: Boolean = false) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }
}

/** Stands in for a WebView that has WEB_MESSAGE_LISTENER, which Robolectric's lacks. */
@Implements(WebViewFeature::class)
class MessageListenerWebViewFeature {
    /**
     * Only WEB_MESSAGE_LISTENER reports support; every other feature the app checks stays
     * unsupported.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

/** Keeps the listener that the app adds, so the test can post the page's messages to it. */
@Implements(WebViewCompat::class)
class MessageListenerWebViewCompat {
    companion object {
        /**
         * Static, so each launch overwrites it with the listener of the newest activity.
         */
        var listener: WebViewCompat.WebMessageListener? = null

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener
        ) {
            // Name and origins are not checked; only the listener is kept.
            this.listener = listener
        }

        /** Posts as the page's main frame would. */
        fun post(webView: WebView, data: String) {
            // Replies from the app are ignored.
            val reply = object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) {}
                override fun postMessage(arrayBuffer: ByteArray) {}
            }
            // Posted as the main frame of the control page; the !! throws if the app never added a
            // listener.
            listener!!.onPostMessage(webView, WebMessageCompat(data), Uri.parse(VpnController.controlUrl), true, reply)
        }
    }
}
