/*
 * Hands an apk download to the system DownloadManager and registers an InstallReceiver for the
 * completion broadcast. enqueueDownload runs three steps in order: remove the old file, enqueue
 * the new one, then register the receiver.
 */
package supe.rgra.casino.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File
import supe.rgra.casino.R
import supe.rgra.casino.ui.InstallReceiver

/**
 * Downloads the update apk `link + fullName` into the public Downloads folder; InstallReceiver
 * opens the installer when the download completes.
 */
class DownloadController(
    private val context: Context,
    private val link: String,
    private val fullName: String,
    private val activity: Activity
) {
    fun enqueueDownload() {
        val apkFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fullName)
        // DownloadManager does not overwrite an existing file, so a leftover copy is deleted
        // first. That keeps the download at exactly fullName, the name InstallReceiver is given.
        if (apkFile.exists()) apkFile.delete()

        // The source is link with fullName appended, so link must end with a separator: "files/"
        // plus "app-1.apk" gives "files/app-1.apk".
        val request = DownloadManager.Request(Uri.parse(link + fullName)).apply {
            setTitle(context.getString(R.string.title_file_download))
            setDescription(context.getString(R.string.downloading))
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fullName)
        }
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id returned here goes to InstallReceiver together with fullName.
        val downloadId = downloadManager.enqueue(request)

        // Registered on the activity's context, so a new receiver is added on each call and lives
        // with that activity. It is exported so the completion broadcast from the download
        // service's process can reach it.
        ContextCompat.registerReceiver(
            activity,
            InstallReceiver(downloadId, fullName),
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }
}
