/*
 * Tests the in-app update flow from the page's downloadUpgrade call to the system installer, under
 * Robolectric. The app keeps the pending download's "id", "fromVersion" and "url" in the
 * "client-update" preferences. The tests drive the download by setting the shadow request's status
 * and by pausing and resuming the activity. Every download is served by DownloadsProvider as the
 * same short file, and the download helper gives the shadow package manager the version and signer
 * to report for the copy the app makes in its cache. Each test then checks the installer intent,
 * the settings prompt, or the toasts and cleared state of a rejected, failed or stale download.
 */
package com.drarivia.jsq

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AndroidUpdateTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Getters, not stored values, because activity is only assigned in open(); each read shadows
     * the current activity's services.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))
    private val packages get() = shadowOf(activity.packageManager)
    private val state get() = activity.getSharedPreferences("client-update", Context.MODE_PRIVATE)
    /**
     * Installed as the app's own signer in open(); in these tests only an archive with this signer
     * and version code 2 is opened.
     */
    private val signer = Signature("0102030405")

    @Before
    fun open() {
        controller = launchApp()
        activity = controller.get()
        // Any content URI with the "downloads" authority now resolves to DownloadsProvider, whose
        // "apk" text verifiedUpdateOpensTheInstaller later finds in the cache copy.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "downloads")
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo = signing(signer)
        // Allowed by default so that tests reach the installer; installsMustBeAllowedFirst turns
        // it off again.
        packages.setCanRequestPackageInstalls(true)
    }

    @Test
    fun verifiedUpdateOpensTheInstaller() {
        download(versionCode = 2, signedBy = signer)
        // peek leaves the intent queued, so the next line can still take it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI from the app's own updates authority, not a file path.
        assertEquals("com.drarivia.jsq.updates", installer.data!!.authority)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The preferences still hold the id after a verified download, and the copy is named after
        // it.
        assertEquals("apk", File(activity.cacheDir, "client-updates/update-${state.getLong("id", -1)}.apk").readText())
    }

    @Test
    fun installsMustBeAllowedFirst() {
        packages.setCanRequestPackageInstalls(false)
        download(versionCode = 2, signedBy = signer)
        // Without install permission the app opens the settings screen for a result instead of the
        // installer.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:com.drarivia.jsq", settings.intent.dataString)
        // Returning without granting ends in the allow-install toast, and no installer is started.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.update_allow_install), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyAnUpdateOfThisAppIsOpened() {
        download(versionCode = 1, signedBy = signer)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.update_verify_failed) }
        // A rejected archive clears the stored id, so the next downloadUpgrade starts a new
        // request.
        assertFalse(state.contains("id"))

        download(versionCode = 2, signedBy = Signature("0a0b0c"))
        // Each download shows a started toast and then a failure toast, so two downloads make
        // four; waiting on the text alone would return at once, because the first failure already
        // left that text.
        waitFor { ShadowToast.shownToastCount() == 4 }
        assertEquals(activity.getString(R.string.update_verify_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadIsShown() {
        // Paused, so the app cannot check the request before its status is set.
        controller.pause()
        activity.bridge.downloadUpgrade(URL)
        shadowOf(downloads.getRequest(state.getLong("id", -1))).status = DownloadManager.STATUS_FAILED
        // Resuming makes the app look at the stored request, show the failure and clear the state
        // before this returns.
        controller.resume()
        assertEquals(activity.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(state.contains("id"))
    }

    @Test
    fun onlyPlainHttpsUrlsAreDownloaded() {
        // One URL is not https and the other carries user info: each is refused with a toast
        // before anything is queued.
        activity.bridge.downloadUpgrade("http://updates.example.com/client.apk")
        activity.bridge.downloadUpgrade("https://user@updates.example.com/client.apk")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun sameUrlReusesTheDownload() {
        controller.pause()
        activity.bridge.downloadUpgrade(URL)
        // The second call for a pending URL reuses the stored request: still one request and one
        // "started" toast.
        activity.bridge.downloadUpgrade(URL)
        assertEquals(1, downloads.requestCount)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.update_download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadFromAnOlderVersionIsDroppedAtStart() {
        // Enqueued directly, so the state below looks like a download started by another version
        // of the app.
        val id = activity.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse(URL)))
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_RUNNING
        // commit() writes synchronously, so the activity built next reads these values;
        // "fromVersion" 0 marks the older version.
        state.edit().putLong("id", id).putLong("fromVersion", 0).putString("url", URL).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // At start-up the stale request is dropped and removed from DownloadManager.
        assertFalse(state.contains("id"))
        assertEquals(0, downloads.requestCount)
    }

    /** Downloads an update from the page; the system's parts make it an APK with this version and signer. */
    private fun download(versionCode: Long, signedBy: Signature) {
        // Paused so that the running status below is in place before the app first checks the
        // request.
        controller.pause()
        activity.bridge.downloadUpgrade(URL)
        val id = state.getLong("id", -1)
        val request = shadowOf(downloads.getRequest(id))
        request.status = DownloadManager.STATUS_RUNNING
        controller.resume()
        // Registered under the cache path the app copies the download to, before success is
        // reported, so verification reads this info.
        packages.setPackageArchiveInfo(File(activity.cacheDir, "client-updates/update-$id.apk").path, PackageInfo().apply {
            packageName = activity.packageName
            longVersionCode = versionCode
            signingInfo = signing(signedBy)
        })
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Runs the main-looper tasks due within a second, so the app sees the success; callers use
        // waitFor for the work that follows off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * SigningInfo has no public setter; the Robolectric shadow sets its one signature.
     */
    private fun signing(signer: Signature) =
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }

    /** The system's downloads provider: every download is the same small file. */
    class DownloadsProvider : ContentProvider() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each open writes a new temp file, whatever the URI or mode.
            val file = File.createTempFile("download", ".apk").apply { writeText("apk") }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        /**
         * The remaining operations are not used by the update flow and return null or 0.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private companion object {
        const val URL = "https://updates.example.com/client.apk"
    }
}
