/*
 * Self-update steps in which each feeds the next. fetchManifest reads update.json,
 * isUpdateAvailable compares version codes, and downloadApk saves the APK into the cache. verify
 * then checks its SHA-256 against the manifest, and installIntent hands the file to the package
 * installer through a FileProvider content URI. When canInstallPackages is false,
 * requestInstallPermissionIntent opens the settings screen where the user grants that permission.
 * Fetching and downloading block the calling thread.
 */
package com.obvirio.receiving

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.security.MessageDigest

/** Self-update from the feed: update.json beside the APK it names. */
object UpdateManager {

    /**
     * apkUrl is resolved against the manifest URL, so "receiving.apk" in
     * file:/tmp/feed/update.json becomes file:/tmp/feed/receiving.apk. Missing required keys throw
     * JSONException, and notes may be absent or null.
     */
    fun fetchManifest(url: String): UpdateManifest {
        val json = JSONObject(URL(url).readText())
        return UpdateManifest(
            json.getInt("versionCode"),
            json.getString("versionName"),
            URL(URL(url), json.getString("apkUrl")).toString(),
            json.getString("sha256"),
            json.str("notes")
        )
    }

    /**
     * Strictly greater: a feed with the same versionCode as the installed app reports no update.
     */
    fun isUpdateAvailable(manifest: UpdateManifest, currentCode: Int): Boolean = manifest.versionCode > currentCode

    /** Saves the APK under the cache folder's updates/, which xml/file_paths shares. */
    fun downloadApk(context: Context, manifest: UpdateManifest): File {
        // The file name is fixed, so each download overwrites the previous one.
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
        URL(manifest.apkUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    fun verify(file: File, manifest: UpdateManifest): Boolean {
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
        // Produces lowercase two-digit hex per byte, and the comparison ignores case, so an
        // uppercase hash in the manifest still matches.
        return digest.joinToString("") { "%02x".format(it) }.equals(manifest.sha256, ignoreCase = true)
    }

    fun canInstallPackages(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun installIntent(context: Context, file: File): Intent {
        // The authority must match the provider declared for the package as packageName plus
        // ".fileprovider".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun requestInstallPermissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
}
