/*
 * Runs each start request on its own background thread, downloading the "downloadurl" file into
 * the app's external Downloads directory and handing it to the package installer through a
 * FileProvider content URI. A request stops the service with its own startId once the download has
 * succeeded or failed. START_NOT_STICKY means the system does not restart the service after it is
 * killed.
 */
package com.seldelia.appgj

import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the file at extra "downloadurl" into the app's storage and hands it to the installer.
 */
class DownLoadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra returns at once, without starting a thread or calling
        // stopSelf.
        val url = intent?.getStringExtra("downloadurl") ?: return START_NOT_STICKY
        Thread {
            try {
                install(download(url))
            } catch (e: Exception) {
                Log.d("DownLoadService", "download failed: $e")
            }
            // stopSelf(startId) stops the service only if no later start has arrived, so a
            // download that overlaps this one keeps it alive.
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    private fun download(url: String): File {
        // The file name is the text after the last '/', so ".../SELDELIA.apk" becomes
        // "SELDELIA.apk". An existing file with that name is overwritten.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), url.substringAfterLast('/'))
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // An error status makes inputStream throw. The exception reaches the catch in
            // onStartCommand, and no install follows.
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        return file
    }

    private fun install(apk: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is needed to start an activity from a service, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
