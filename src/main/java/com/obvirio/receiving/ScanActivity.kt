/*
 * Collects barcode scans for one receiving document and sends them to the server one at a time
 * through a ScanOutbox queue. Scans arrive from a scanner broadcast or from typed input, and each
 * is stored in the outbox before any network call. flushOutbox then sends the oldest queued entry
 * for the document on a worker thread and chains to the next one after it finishes. A connectivity
 * failure leaves the entry queued until the next resume or the next new scan. Network work runs on
 * background threads, and views and the flags are changed only inside runOnUiThread.
 */
package com.obvirio.receiving

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class ScanActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key that callers must set; onCreate throws without it.
         */
        const val EXTRA_DOCUMENT_ID = "documentId"

        private const val ACTION_DECODE_DATA = "android.intent.ACTION_DECODE_DATA"
        private const val ACTION_DECODE = "android.intent.ACTION_DECODE"
    }

    private lateinit var documentId: String
    private lateinit var outbox: ScanOutbox

    private lateinit var documentHeader: TextView
    private lateinit var scanInput: EditText
    private lateinit var linesListView: ListView
    private lateinit var queueStatusText: TextView
    private lateinit var lastOutcomeText: TextView
    private lateinit var finalizeButton: Button

    /**
     * Latest loaded detail, or null until the first successful loadDocument, which keeps the
     * finalize button disabled.
     */
    private var document: ReceivingDocumentDetail? = null

    // At most one scan request is in flight at a time.
    @Volatile
    private var inFlight = false

    /**
     * Set only on the main thread while finalizeScans runs, and cleared on failure so the user can
     * try again.
     */
    private var finalizing = false

    private val scannerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Tries three extra keys in order and takes the first non-null one; a broadcast with
            // none of them is dropped, and blank values are ignored below.
            val barcode = intent.getStringExtra("barcode_string")
                ?: intent.getStringExtra("barcode")
                ?: intent.getStringExtra("decode_data")
                ?: return
            if (barcode.isNotBlank()) enqueueScan(barcode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        setContentView(R.layout.activity_scan)

        // Without a document id every outbox and API call would have nothing to target, so the
        // screen fails at once.
        documentId = intent.getStringExtra(EXTRA_DOCUMENT_ID)
            ?: throw IllegalStateException("ScanActivity требует documentId")

        outbox = ScanOutbox(this)

        documentHeader = findViewById(R.id.documentHeader)
        scanInput = findViewById(R.id.scanInput)
        linesListView = findViewById(R.id.linesListView)
        queueStatusText = findViewById(R.id.queueStatusText)
        lastOutcomeText = findViewById(R.id.lastOutcomeText)
        finalizeButton = findViewById(R.id.finalizeButton)

        // Either IME "done" or a hardware Enter key-down submits the trimmed text and clears the
        // field; returning true consumes the event.
        scanInput.setOnEditorActionListener { _, actionId, event ->
            val isEnter = actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (isEnter) {
                val barcode = scanInput.text.toString().trim()
                scanInput.text.clear()
                if (barcode.isNotBlank()) enqueueScan(barcode)
                true
            } else {
                false
            }
        }

        finalizeButton.setOnClickListener { finalizeReceiving() }

        loadDocument()
        updateQueueStatus()
    }

    override fun onResume() {
        super.onResume()
        registerScannerReceiver()
        // Retries entries left queued after an earlier connectivity failure.
        flushOutbox()
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped to
        // make onPause tolerant of that.
        runCatching { unregisterReceiver(scannerReceiver) }
    }

    private fun registerScannerReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_DECODE_DATA)
            addAction(ACTION_DECODE)
        }
        // From Android 13 the receiver is registered with an explicit export flag, here exported,
        // as the scanner's broadcasts come from another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scannerReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(scannerReceiver, filter)
        }
    }

    private fun loadDocument() {
        // A failed load only shows a message, and the previously rendered document and the
        // document field stay as they were.
        thread {
            try {
                val detail = WmsApi.getSupply(documentId)
                runOnUiThread {
                    document = detail
                    renderDocument(detail)
                    updateQueueStatus()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    lastOutcomeText.text = "Ошибка загрузки документа: ${e.message}"
                }
            }
        }
    }

    private fun renderDocument(detail: ReceivingDocumentDetail) {
        documentHeader.text =
            "${detail.item.supplierName} · ${detail.item.statusDisplay}"
        val rows = detail.lines.map { line ->
            "${line.productName} (${line.sku}): ${line.receivedQuantity} / ${line.expectedQuantity}"
        }
        // Each row reads, for example, "Bolt (B-12): 3 / 10", with received before expected.
        linesListView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    private fun enqueueScan(barcode: String) {
        // Queuing first means the scan remains in the outbox if the send below fails for lack of
        // connectivity.
        outbox.add(documentId, barcode)
        updateQueueStatus()
        flushOutbox()
    }

    private fun updateQueueStatus() {
        val pending = outbox.forDocument(documentId).size
        queueStatusText.text = if (pending == 0) "Очередь пуста" else "В очереди: $pending"
        // Finalizing needs an empty queue, no finalize running, a loaded document and a scannable
        // status. It stays off while the document is null.
        finalizeButton.isEnabled = pending == 0 && !finalizing &&
            document?.let { isReceivingDocumentScannable(it.item.status) } == true
    }

    private fun flushOutbox() {
        // If a request is already running, the new entry waits; the running request calls
        // flushOutbox again when it succeeds or gets an API error.
        if (inFlight) return
        val next = outbox.peekFirst(documentId) ?: return
        inFlight = true

        thread {
            try {
                // The entry's eventId goes with the code, and the result can be flagged as
                // replayed, which describeScanOutcome reports as already counted.
                val result = WmsApi.scan(documentId, next.code, next.eventId)
                // Removed on the worker thread before the UI update, so the queue count shown
                // below already excludes this entry.
                outbox.remove(next.eventId)
                runOnUiThread {
                    lastOutcomeText.text = describeScanOutcome(result)
                    inFlight = false
                    updateQueueStatus()
                    // Refresh the per-line counts in the background.
                    loadDocument()
                    flushOutbox()
                }
            } catch (e: ApiException) {
                // A server-side rejection also drops the entry, so one refused code cannot stall
                // every later scan in the queue.
                outbox.remove(next.eventId)
                runOnUiThread {
                    lastOutcomeText.text = "Ошибка (${e.errorCode ?: e.httpCode}): ${e.message}"
                    inFlight = false
                    updateQueueStatus()
                    flushOutbox()
                }
            } catch (e: TransportException) {
                // No connectivity: leave the event queued for a later flush rather than
                // busy-looping here.
                runOnUiThread {
                    lastOutcomeText.text = "Нет связи, скан сохранён: ${e.message}"
                    inFlight = false
                    updateQueueStatus()
                }
            }
        }
    }

    private fun describeScanOutcome(result: ScanResult): String {
        val replayed = if (result.replayed) " (повтор, уже учтён)" else ""
        // Null quantities print as "-", so plan 10, fact null and delta 2 give "план 10 / факт - /
        // дельта 2".
        return "Результат: ${result.outcome}$replayed — план ${result.planQuantity ?: "-"} / " +
            "факт ${result.factQuantity ?: "-"} / дельта ${result.deltaQuantity ?: "-"}"
    }

    private fun finalizeReceiving() {
        // Finalize only when nothing is still waiting to be sent or in flight.
        if (outbox.forDocument(documentId).isNotEmpty() || inFlight) {
            lastOutcomeText.text = "Сначала дождитесь отправки всех сохранённых сканов"
            return
        }
        // Set before the thread starts and the button is disabled at once, so a second tap cannot
        // start another finalize, and updateQueueStatus keeps the button off meanwhile.
        finalizing = true
        finalizeButton.isEnabled = false
        thread {
            try {
                val result = WmsApi.finalizeScans(documentId)
                runOnUiThread {
                    lastOutcomeText.text =
                        "Приёмка завершена: ${result.status}, карантинных лотов: ${result.quarantineLots}"
                    // The screen closes only after a successful finalize; both failure branches
                    // re-enable the button instead.
                    finish()
                }
            } catch (e: ApiException) {
                runOnUiThread {
                    lastOutcomeText.text =
                        "Ошибка финализации (${e.errorCode ?: e.httpCode}): ${e.message}"
                    finalizing = false
                    finalizeButton.isEnabled = true
                }
            } catch (e: TransportException) {
                runOnUiThread {
                    lastOutcomeText.text = "Нет связи, попробуйте завершить ещё раз: ${e.message}"
                    finalizing = false
                    finalizeButton.isEnabled = true
                }
            }
        }
    }
}
