/*
 * Immutable receiving line whose quantities and nullable unit cost are held as strings, not
 * numeric types.
 */
package com.obvirio.receiving

data class ReceivingLine(
    val id: String,
    val sku: String,
    val productName: String,
    val expectedQuantity: String,
    val receivedQuantity: String,
    val unitCost: String?
)
