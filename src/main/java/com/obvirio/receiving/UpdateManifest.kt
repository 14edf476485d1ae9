package com.obvirio.receiving

/** The update feed's update.json; apkUrl is already resolved against the manifest's own URL. */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String?
)
