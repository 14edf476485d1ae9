package com.obvirio.receiving

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Checks self-update from the login screen against a feed built in a temp directory. The feed
 * holds a small APK of known bytes and an update.json naming it by relative path. The manifest URL
 * setting points at the file: URI, so the download is read straight from disk. The cases are a
 * feed that is not newer, a hash mismatch that deletes the download, and a matching download. That
 * last case first sends the user to the permission settings, then, once permission is granted and
 * the screen resumes, starts the installer with a FileProvider content URI.
 */
class UpdateTest : AppTest() {

    private val apk = "apk".toByteArray()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup()

    /**
     * Each call uses a fresh directory, so feeds from different tests never share files.
     */
    private fun feed(versionCode: Int, sha256: String) {
        val dir = Files.createTempDirectory("feed").toFile()
        File(dir, "receiving.apk").writeBytes(apk)
        File(dir, "update.json").writeText(
            """{"versionCode": $versionCode, "versionName": "2.0", "apkUrl": "receiving.apk", "sha256": "$sha256", "notes": "Исправления"}"""
        )
        // A file: URI lets fetchManifest and downloadApk read from disk, and the relative apkUrl
        // resolves to the sibling receiving.apk.
        setting(Session.KEY_UPDATE_MANIFEST_URL, File(dir, "update.json").toURI().toString())
    }

    private fun status() = text(login.get(), R.id.updateStatusText)

    private fun checkAndAccept() {
        click(login.get(), R.id.checkUpdateButton)
        // Accepting the dialog is what starts the download.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun reportsNoUpdateWhenFeedIsNotNewer() {
        feed(1, sha256)
        click(login.get(), R.id.checkUpdateButton)
        await { status() == "Установлена последняя версия" }
    }

    @Test
    fun corruptDownloadIsDeleted() {
        // A hash that does not match the APK bytes makes verify return false.
        feed(2, "0".repeat(64))
        checkAndAccept()
        await { status() == "Файл обновления повреждён (не совпал sha256), установка отменена" }
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun installsAfterPermissionIsGranted() {
        feed(2, sha256)
        checkAndAccept()
        await { status() == "Разрешите установку из этого приложения, затем вернитесь сюда" }
        // Each call takes the next started intent, so the first call gives the settings intent and
        // the second gives the install intent.
        val next = { shadowOf(login.get()).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming lets the screen check the permission again and go on to install.
        login.pause().resume()
        val install = next()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The path comes from the cache updates folder shared through xml/file_paths, and the
        // authority is the package name plus ".fileprovider".
        assertEquals("content://com.obvirio.receiving.fileprovider/updates/update.apk", install.data.toString())
    }
}
