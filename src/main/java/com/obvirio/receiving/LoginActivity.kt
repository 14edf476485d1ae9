/*
 * Runs the login screen and the in-app update check. Login trims and validates the input, then
 * signs in on a worker thread. If no organization is current, it selects the first listed one,
 * stores the result in Session and moves to DocumentListActivity. The update path fetches a
 * manifest, compares version codes, asks for confirmation, then downloads and verifies the APK. It
 * either starts the installer or first asks for install permission, parking the file in
 * pendingApkFile so onResume can finish the install. Worker threads touch views only through
 * runOnUiThread.
 */
package com.obvirio.receiving

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var statusText: TextView
    private lateinit var appVersionText: TextView
    private lateinit var updateStatusText: TextView
    /**
     * Set only when install permission is missing; onResume consumes it after the user returns
     * from the settings screen.
     */
    private var pendingApkFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any other Session use, such as updateManifestUrl in checkForUpdate.
        Session.init(this)
        setContentView(R.layout.activity_login)

        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        statusText = findViewById(R.id.statusText)
        appVersionText = findViewById(R.id.appVersionText)
        updateStatusText = findViewById(R.id.updateStatusText)

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        appVersionText.text = "Версия приложения: ${packageInfo.versionName} (code ${packageInfo.versionCode})"

        findViewById<Button>(R.id.loginButton).setOnClickListener { doLogin() }
        findViewById<Button>(R.id.checkUpdateButton).setOnClickListener { checkForUpdate() }
    }

    override fun onResume() {
        super.onResume()
        // Если пользователь вернулся из настроек разрешений после запроса "установка
        // из этого приложения", а файл APK уже скачан - сразу продолжаем установку.
        val f = pendingApkFile
        // The exists check skips a file that was removed while the user was away.
        if (f != null && f.exists() &&
            UpdateManager.canInstallPackages(this)
        ) {
            // Cleared before launching so a later resume does not open the installer a second
            // time.
            pendingApkFile = null
            startActivity(UpdateManager.installIntent(this, f))
        }
    }

    private fun checkForUpdate() {
        // Read on the UI thread before the worker starts.
        val manifestUrl = Session.updateManifestUrl
        updateStatusText.text = "Проверяем обновление…"
        thread {
            try {
                val manifest = UpdateManager.fetchManifest(manifestUrl)
                @Suppress("DEPRECATION")
                val currentCode = packageManager.getPackageInfo(packageName, 0).versionCode
                if (!UpdateManager.isUpdateAvailable(manifest, currentCode)) {
                    runOnUiThread { updateStatusText.text = "Установлена последняя версия" }
                    // Returns only from the thread lambda, ending the worker without showing a
                    // dialog.
                    return@thread
                }
                // The dialog has to be built on the UI thread.
                runOnUiThread { confirmAndDownload(manifest) }
            } catch (e: Exception) {
                runOnUiThread { updateStatusText.text = "Ошибка проверки обновления: ${e.message}" }
            }
        }
    }

    private fun confirmAndDownload(manifest: UpdateManifest) {
        AlertDialog.Builder(this)
            .setTitle("Доступно обновление ${manifest.versionName}")
            .setMessage(manifest.notes ?: "Скачать и установить новую версию?")
            .setPositiveButton("Обновить") { _, _ -> downloadAndInstall(manifest) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun downloadAndInstall(manifest: UpdateManifest) {
        updateStatusText.text = "Скачиваем обновление…"
        thread {
            try {
                val apk = UpdateManager.downloadApk(this, manifest)
                if (!UpdateManager.verify(apk, manifest)) {
                    // A file that fails verification is deleted so it cannot be installed later.
                    apk.delete()
                    runOnUiThread {
                        updateStatusText.text = "Файл обновления повреждён (не совпал sha256), установка отменена"
                    }
                    return@thread
                }
                runOnUiThread {
                    // Permission is rechecked on the UI thread just before launching; without it
                    // the file waits in pendingApkFile.
                    if (UpdateManager.canInstallPackages(this)) {
                        updateStatusText.text = "Запускаем установку…"
                        startActivity(UpdateManager.installIntent(this, apk))
                    } else {
                        pendingApkFile = apk
                        updateStatusText.text = "Разрешите установку из этого приложения, затем вернитесь сюда"
                        startActivity(UpdateManager.requestInstallPermissionIntent(this))
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { updateStatusText.text = "Ошибка загрузки обновления: ${e.message}" }
            }
        }
    }

    private fun doLogin() {
        // Only the username is trimmed, so spaces inside the password are kept, but an
        // all-whitespace password still fails isBlank.
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (username.isBlank() || password.isBlank()) {
            statusText.text = "Заполните логин и пароль"
            return
        }
        statusText.text = "Входим…"
        thread {
            try {
                WmsApi.ensureCsrf()
                var me = WmsApi.login(username, password)
                // For example, a user with organizations A and B and none current gets A selected;
                // an empty list throws ApiException with code 0, shown like any other login error.
                if (me.currentOrganizationId == null) {
                    val org = me.organizations.firstOrNull()
                        ?: throw ApiException(0, "NO_ORGANIZATION", "У пользователя нет организации")
                    me = WmsApi.selectOrganization(org.id)
                }
                Session.currentOrganizationId = me.currentOrganizationId
                runOnUiThread {
                    startActivity(Intent(this, DocumentListActivity::class.java))
                    // Finishing removes the login screen, so Back from the document list does not
                    // return here.
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread { statusText.text = "Ошибка входа: ${e.message}" }
            }
        }
    }
}
