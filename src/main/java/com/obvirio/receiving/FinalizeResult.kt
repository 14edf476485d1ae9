/*
 * Holds a finalized document's id, status and quarantine lot count.
 */
package com.obvirio.receiving

data class FinalizeResult(val id: String, val status: String, val quarantineLots: Int)
