/*
 * Fetches an update APK with DownloadManager, checks it against the installed app and then opens
 * the system installer. download() enqueues the request and records its id, source URL and the
 * installed version code in shared preferences. pollDownload() runs only while the activity is
 * resumed and re-posts itself every second until the download ends. verify() copies the APK into
 * the cache on a worker thread and posts the outcome back to the main thread. openInstaller() then
 * asks for the unknown-sources permission or launches the installer. The "presented" flag keeps
 * later polls from opening the installer again.
 */
package com.drarivia.jsq

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.net.toUri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException

/**
 * Downloads APK updates through Android's [DownloadManager]. The download survives app
 * death; the APK's package, version and signers are checked off the UI thread before the
 * installer is opened.
 */
class AndroidUpdate(private val activity: AppCompatActivity) : DefaultLifecycleObserver {
    private val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Holds the keys "id", "fromVersion", "url" and "presented"; clearDownload() wipes all of them
     * together.
     */
    private val state = activity.getSharedPreferences("client-update", Context.MODE_PRIVATE)
    private val cache = File(activity.cacheDir, "client-updates")
    private val handler = Handler(Looper.getMainLooper())
    private val pollTask = Runnable { pollDownload() }
    /**
     * Read once at construction. It is used both to spot a stale download and to reject archives
     * that are not newer.
     */
    private val installedVersion = PackageInfoCompat.getLongVersionCode(
        activity.packageManager.getPackageInfo(activity.packageName, 0),
    )
    /**
     * verifying holds the id that has a worker thread running, so repeated polls do not start a
     * second copy. verified holds the id whose cached APK passed the checks.
     */
    private var verifying = NO_DOWNLOAD
    private var verified = NO_DOWNLOAD
    private var resumed = false

    private val downloadId: Long
        get() = state.getLong("id", NO_DOWNLOAD)

    /**
     * Runs on return from the unknown-sources settings screen. If the permission is now granted,
     * clearing "presented" lets the next poll open the installer.
     */
    private val installPermission = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (canInstall()) {
            state.edit().putBoolean("presented", false).apply()
            pollDownload()
        } else {
            notify(R.string.update_allow_install)
        }
    }

    init {
        // A different installed version than the one recorded when the download began means the
        // app has changed since then, so the stored download is dropped.
        if (downloadId != NO_DOWNLOAD && state.getLong("fromVersion", 0) != installedVersion) {
            clearDownload()
        }
        activity.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        resumed = true
        pollDownload()
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
        handler.removeCallbacks(pollTask)
    }

    fun download(url: String) {
        val uri = url.toUri()
        // Only https URLs that have a host and no user info are accepted.
        if (uri.scheme != "https" || uri.host.isNullOrEmpty() || uri.userInfo != null) {
            notify(R.string.update_download_failed)
            return
        }
        // The same URL with a live id reuses the existing download; a new URL replaces it.
        if (downloadId == NO_DOWNLOAD || state.getString("url", null) != url) {
            clearDownload()
            val request = DownloadManager.Request(uri)
                .setTitle(activity.getString(R.string.update_download_title, activity.getString(R.string.app_name)))
                .setMimeType(APK_TYPE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            val id = try {
                downloads.enqueue(request)
            } catch (e: RuntimeException) {
                notify(R.string.update_download_failed)
                return
            }
            state.edit()
                .putLong("id", id)
                .putLong("fromVersion", installedVersion)
                .putString("url", url)
                .apply()
            notify(R.string.update_download_started)
        }
        // Clearing "presented" lets an explicit download() call reopen the installer for an APK
        // that is already verified.
        state.edit().putBoolean("presented", false).apply()
        pollDownload()
    }

    private fun pollDownload() {
        // Dropping any queued poll first keeps at most one pending at a time.
        handler.removeCallbacks(pollTask)
        val id = downloadId
        if (!resumed || id == NO_DOWNLOAD || state.getBoolean("presented", false)) return

        // A failed query or a missing row gives a null status, which lands in the else branch and
        // clears the download.
        val status = runCatching {
            downloads.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
            }
        }.getOrNull()
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                val apk = apkFile(id)
                // The installer opens only for an id that passed verification and whose file still
                // exists. Otherwise verification starts, unless a thread is already working on
                // this id.
                if (verified == id && apk.isFile) openInstaller(apk) else if (verifying != id) verify(id, apk)
            }
            DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED -> {
                // onPause() cancels this repeat.
                handler.postDelayed(pollTask, 1_000)
            }
            else -> {
                clearDownload()
                notify(R.string.update_download_failed)
            }
        }
    }

    private fun verify(id: Long, apk: File) {
        verifying = id
        Thread {
            val matches = runCatching {
                cache.mkdirs()
                // The copy goes to a temporary .part file and is then renamed, so the apk path
                // never holds a partial file. After a successful rename, the delete in finally
                // removes nothing.
                val pending = File.createTempFile("update-", ".part", cache)
                try {
                    ParcelFileDescriptor.AutoCloseInputStream(downloads.openDownloadedFile(id)).use { source ->
                        pending.outputStream().use { output -> source.copyTo(output) }
                    }
                    if (!pending.renameTo(apk)) throw IOException("Could not save the APK")
                    matchesInstalledApp(apk)
                } finally {
                    pending.delete()
                }
            }.getOrDefault(false)
            // The result is applied on the main thread, where all the state fields are read and
            // written.
            handler.post {
                if (verifying == id) verifying = NO_DOWNLOAD
                // If the download was cleared or replaced during the copy, this copy is thrown
                // away.
                if (downloadId != id) {
                    apk.delete()
                    return@post
                }
                if (!matches) {
                    clearDownload()
                    notify(R.string.update_verify_failed)
                } else {
                    verified = id
                    pollDownload()
                }
            }
        }.start()
    }

    /**
     * Requires the same package name, a strictly higher version code and an identical signer set.
     * For example, an archive with version 41 is rejected when 41 is installed.
     */
    private fun matchesInstalledApp(apk: File): Boolean {
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val packageManager = activity.packageManager
        val update = packageManager.getPackageArchiveInfo(apk.path, flags) ?: return false
        if (
            update.packageName != activity.packageName ||
            PackageInfoCompat.getLongVersionCode(update) <= installedVersion
        ) return false
        val installed = packageManager.getPackageInfo(activity.packageName, flags)
        val installedSigners = signersOf(installed)
        // The isNotEmpty check stops two empty signer sets from counting as a match.
        return installedSigners.isNotEmpty() && signersOf(update) == installedSigners
    }

    private fun signersOf(info: PackageInfo): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners.orEmpty().toSet()
        } else {
            @Suppress("DEPRECATION")
            info.signatures.orEmpty().toSet()
        }

    private fun canInstall() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun openInstaller(apk: File) {
        // The flag is set before anything else, so a failure or a resume that follows does not
        // launch the installer again.
        state.edit().putBoolean("presented", true).apply()
        try {
            if (!canInstall()) {
                installPermission.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        "package:${activity.packageName}".toUri(),
                    ),
                )
                return
            }
            // The authority is the package name followed by ".updates"; a FileProvider with that
            // authority must cover the cache directory.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.updates",
                apk,
            )
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (e: RuntimeException) {
            notify(R.string.update_installer_failed)
        }
    }

    /**
     * Errors from DownloadManager are ignored. Clearing every preference also resets "presented".
     */
    private fun clearDownload() {
        val id = downloadId
        if (id != NO_DOWNLOAD) {
            runCatching { downloads.remove(id) }
            apkFile(id).delete()
        }
        verified = NO_DOWNLOAD
        state.edit().clear().apply()
    }

    /**
     * The file name includes the id, so a copy made for one download is never taken for another.
     */
    private fun apkFile(id: Long) = File(cache, "update-$id.apk")

    private fun notify(message: Int) =
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    private companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
        const val NO_DOWNLOAD = -1L
    }
}
