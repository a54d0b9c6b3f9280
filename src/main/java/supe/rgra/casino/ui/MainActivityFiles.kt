/*
 * Walks external storage recursively for APK files whose names contain "supergra", returning them
 * newest first.
 */
package supe.rgra.casino.ui

import android.os.Environment
import java.io.File

internal fun findSupergraApks(): List<File> {
    return findCommonDownloadFiles(::isSupergraApk)
}

private fun findCommonDownloadFiles(matches: (File) -> Boolean): List<File> {
    // находим файлы в распространенных местах
    // таких как sdcard (Environment.getExternalStorageDirectory().path)
    // с помощью прохода по всем файлам внешней памяти рекурсивно
    val basePath = Environment.getExternalStorageDirectory().absolutePath
    // The Android and data folders are never entered, and neither are hidden folders or folders
    // holding a .nomedia file.
    val storageAndroidDir = File("$basePath/Android")
    val storageUserDataDir = File("$basePath/data")
    return File(basePath).walk()
        .onEnter {
            (!it.isHidden) && it != storageAndroidDir && it != storageUserDataDir && !File(
                it,
                ".nomedia"
            ).exists()
        }
        .sortedByDescending { it.lastModified() }
        .filter { matches(it) }
        .toList()
}

private fun isSupergraApk(file: File): Boolean {
    // Both checks are case-sensitive, so "Game.APK" or "SuperGra.apk" does not match.
    return file.extension == "apk" && file.name.contains("supergra")
}
