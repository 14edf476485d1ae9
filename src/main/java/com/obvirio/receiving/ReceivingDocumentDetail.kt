package com.obvirio.receiving

/** Документ приёмки целиком: позиции поставки и склад. */
data class ReceivingDocumentDetail(
    val item: ReceivingDocumentListItem,
    val warehouseId: String?,
    val lines: List<ReceivingLine>
)
