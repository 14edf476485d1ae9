package com.obvirio.receiving

/**
 * Compile-time constants are inlined, so changing an endpoint needs a rebuild.
 */
object AppConfig {
    // Базовый URL ObviRio v2 backend.
    const val OBVIRIO_BASE_URL: String = "https://obvirio.example/obvirio-v2"

    // URL с update.json.
    const val UPDATE_MANIFEST_URL: String = "https://tsd-update.example/update.json"
}
