package com.obvirio.receiving

import android.content.Context
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private const val SOAP = "4600000000011"
private const val TOWEL = "4600000000028"

class ScanTest : AppTest() {

    private fun scanScreen(documentId: String) = Robolectric.buildActivity(
        ScanActivity::class.java,
        Intent(app, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_DOCUMENT_ID, documentId)
    ).setup()

    private fun type(scan: ScanActivity, barcode: String) {
        val input = scan.findViewById<EditText>(R.id.scanInput)
        input.setText(barcode)
        // The Done action submits the typed code as one scan.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    private fun outcome(scan: ScanActivity) = text(scan, R.id.lastOutcomeText)

    private fun finalizeEnabled(scan: ScanActivity) = scan.findViewById<Button>(R.id.finalizeButton).isEnabled

    @Test
    fun countsTypedBarcodesAndFinalizes() {
        logIn()
        val scan = scanScreen("rcv-101").get()
        // Rows read "name (SKU): fact / plan", so the soap line starts at 0 of a planned 2.
        await { "Мыло (SOAP-01): 0 / 2" in rows(scan, R.id.linesListView) }
        type(scan, SOAP)
        // The delta is fact minus plan: 1 - 2 = -1.
        await { outcome(scan) == "Результат: accepted — план 2 / факт 1 / дельта -1" }
        type(scan, SOAP)
        // Two scans are sent without waiting; the next wait shows both were counted: fact 3
        // against plan 2 gives surplus and delta 1.
        type(scan, SOAP)
        await { outcome(scan) == "Результат: surplus — план 2 / факт 3 / дельта 1" }
        await { "Мыло (SOAP-01): 3 / 2" in rows(scan, R.id.linesListView) }
        type(scan, "123")
        // An unmatched barcode has null quantities, which show as "-". The wait also covers
        // finalize becoming enabled again.
        await { outcome(scan) == "Результат: unknown_barcode — план - / факт - / дельта -" && finalizeEnabled(scan) }
        click(scan, R.id.finalizeButton)
        await { scan.isFinishing }
        // The final text reports the closing status and the quarantine lot count from
        // FinalizeResult.
        assertEquals("Приёмка завершена: closed_with_discrepancy, карантинных лотов: 1", outcome(scan))
    }

    @Test
    fun backendErrorsDropTheScanAndReenableFinalize() {
        logIn()
        val closed = scanScreen("rcv-102").get()
        // rcv-102 is in the accepted status, so the backend refuses the scan. The scan is dropped
        // rather than queued, and finalize stays disabled on this document.
        type(closed, "4600000000035")
        await { outcome(closed) == "Ошибка (DOCUMENT_NOT_SCANNABLE): Документ в статусе «Принят» нельзя сканировать" }
        assertEquals("Очередь пуста", text(closed, R.id.queueStatusText))
        assertFalse(finalizeEnabled(closed))

        val open = scanScreen("rcv-101").get()
        await { finalizeEnabled(open) }
        // Finalizing directly through WmsApi closes rcv-101 behind the open screen, so the
        // button's own finalize fails and the button is enabled again.
        WmsApi.finalizeScans("rcv-101")
        click(open, R.id.finalizeButton)
        await { outcome(open).startsWith("Ошибка финализации (DOCUMENT_NOT_SCANNABLE): ") && finalizeEnabled(open) }
    }

    @Test
    fun queuedScansOutliveTheScreenAndAreSentOnceOldestFirst() {
        logIn()
        // The dead URL is set before the screen opens, so the document load fails and scans cannot
        // be sent.
        setting(Session.KEY_BASE_URL, deadUrl)
        val offline = scanScreen("rcv-101")
        val scan = offline.get()
        await { outcome(scan).startsWith("Ошибка загрузки документа") }
        type(scan, SOAP)
        await { outcome(scan).startsWith("Нет связи, скан сохранён") }
        scan.sendBroadcast(Intent("android.intent.ACTION_DECODE").putExtra("barcode", TOWEL))
        // Two broadcast actions with different extra keys; the queue reaches 2, so the
        // whitespace-only barcode is not queued.
        scan.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", " "))
        await { text(scan, R.id.queueStatusText) == "В очереди: 2" }
        // The scanner is another app, so its broadcasts reach only an exported receiver.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).registeredReceivers.single().flags and Context.RECEIVER_EXPORTED)
        // Finalize stays disabled while scans are still queued.
        assertFalse(finalizeEnabled(scan))
        // Destroying the screen leaves the queued entries in SharedPreferences for the next
        // screen.
        offline.pause().stop().destroy()

        setting(Session.KEY_BASE_URL, backendUrl)
        val again = scanScreen("rcv-101").get()
        await { text(again, R.id.queueStatusText) == "Очередь пуста" && finalizeEnabled(again) }
        // The last result is the towel's, with plan 5 and fact 1, so -4. This shows the queued
        // scans were sent oldest first.
        assertEquals("Результат: accepted — план 5 / факт 1 / дельта -4", outcome(again))
        // Each queued scan is counted exactly once, giving fact 1 on both lines.
        await { rows(again, R.id.linesListView) == listOf("Мыло (SOAP-01): 1 / 2", "Полотенце (TOWEL-02): 1 / 5") }
    }

    @Test
    fun resentEventIsShownAsRepeat() {
        logIn()
        val outbox = ScanOutbox(app)
        // The entry is queued directly and then sent with its own eventId, so the screen's resend
        // of it comes back marked replayed.
        outbox.add("rcv-101", SOAP)
        // The backend counted this event but its answer was lost.
        WmsApi.scan("rcv-101", SOAP, outbox.peekFirst("rcv-101")!!.eventId)
        val scan = scanScreen("rcv-101").get()
        await { outcome(scan) == "Результат: accepted (повтор, уже учтён) — план 2 / факт 1 / дельта -1" }
    }
}
