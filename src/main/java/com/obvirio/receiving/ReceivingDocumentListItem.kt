/*
 * Immutable summary of one receiving document; number, confirmation time and deadline may be null,
 * and all timestamps are strings.
 */
package com.obvirio.receiving

data class ReceivingDocumentListItem(
    val id: String,
    val number: Int?,
    val status: String,
    val statusDisplay: String,
    val supplierName: String,
    val warehouseName: String,
    val lineCount: Int,
    val createdAt: String,
    val confirmedAt: String?,
    val deadline: String?
)
