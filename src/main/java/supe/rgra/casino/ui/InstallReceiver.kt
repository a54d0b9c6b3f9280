/*
 * Listens for a download-complete broadcast and, when its ID matches the one given at
 * construction, opens the system package installer on the file of that name in the public
 * Downloads folder, then unregisters itself.
 */
package supe.rgra.casino.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

class InstallReceiver(
    private val downloadId: Long,
    private val fileName: String
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields -1, which is ignored unless downloadId is also -1.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

        if (id == downloadId) {
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                fileName
            )

            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, "supe.rgra.casino.provider", file)
            } else {
                Uri.fromFile(file)
            }

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is required because a receiver's context is not an activity, and the
                // read grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            try {
                context.startActivity(installIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "Installer error", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }

            context.unregisterReceiver(this)
        }
    }
}
