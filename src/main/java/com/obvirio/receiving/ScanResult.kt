package com.obvirio.receiving

/** Quantities are null when the barcode matched no line; replayed: the eventId was counted before. */
data class ScanResult(
    val outcome: String,
    val replayed: Boolean,
    val planQuantity: String?,
    val factQuantity: String?,
    val deltaQuantity: String?
)
