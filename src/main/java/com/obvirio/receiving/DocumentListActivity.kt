/*
 * Shows the receiving documents returned by WmsApi.listAssignedSupplies and opens ScanActivity for
 * the one the user taps. The list is fetched on a background thread each time the screen resumes
 * or the refresh button is pressed. Results go back through runOnUiThread, where the document list
 * and the adapter are replaced together, so a tapped row's position always maps to the matching
 * item.
 */
package com.obvirio.receiving

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class DocumentListActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var statusText: TextView
    /**
     * Replaced only on the UI thread alongside the adapter, so click positions index exactly the
     * list the rows were built from.
     */
    private var documents: List<ReceivingDocumentListItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        setContentView(R.layout.activity_document_list)

        listView = findViewById(R.id.documentListView)
        statusText = findViewById(R.id.statusText)

        findViewById<Button>(R.id.refreshButton).setOnClickListener { loadDocuments() }

        listView.setOnItemClickListener { _, _, position, _ ->
            val doc = documents[position]
            startActivity(Intent(this, ScanActivity::class.java).apply {
                putExtra(ScanActivity.EXTRA_DOCUMENT_ID, doc.id)
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first start and on every return from ScanActivity.
        loadDocuments()
    }

    private fun loadDocuments() {
        statusText.text = "Загружаем…"
        // Сетевой запрос блокирующий, поэтому выполняется в фоновом потоке.
        thread {
            try {
                val list = WmsApi.listAssignedSupplies()
                runOnUiThread {
                    documents = list
                    val labels = list.map { "${it.supplierName} — ${it.statusDisplay} (${it.lineCount} строк)" }
                    listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
                    // An empty result shows a notice, and any other result clears the status line.
                    statusText.text = if (list.isEmpty()) "Нет назначенных документов" else ""
                }
            } catch (e: Exception) {
                // The previous list and adapter stay in place, and only the status text reports
                // the error.
                runOnUiThread { statusText.text = "Ошибка загрузки: ${e.message}" }
            }
        }
    }
}
