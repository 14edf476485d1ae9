/*
 * Only expected, receiving and discrepancy statuses allow scanning.
 */
package com.obvirio.receiving

fun isReceivingDocumentScannable(status: String): Boolean =
    status == "expected" || status == "receiving" || status == "discrepancy"
