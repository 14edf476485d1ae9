package com.obvirio.receiving

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DocumentListTest : AppTest() {

    @Test
    fun listsAssignedDocumentsAndOpensOne() {
        val list = Robolectric.buildActivity(DocumentListActivity::class.java, logIn()).setup().get()
        await { rows(list, R.id.documentListView).size == 2 }
        assertEquals(
            listOf("ООО Ромашка — Ожидается (2 строк)", "ИП Кузнецов — Принят (1 строк)"),
            rows(list, R.id.documentListView)
        )
        // Position 1 is the second row, "ИП Кузнецов", whose id is rcv-102.
        shadowOf(list.findViewById<ListView>(R.id.documentListView)).performItemClick(1)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, next.component!!.className)
        assertEquals("rcv-102", next.getStringExtra(ScanActivity.EXTRA_DOCUMENT_ID))
    }

    @Test
    fun showsEmptyListAndLoadError() {
        val list = Robolectric.buildActivity(DocumentListActivity::class.java, logIn("sidorov", "priemka2")).setup().get()
        await { text(list, R.id.statusText) == "Нет назначенных документов" }
        // Only the setting changes; the refresh fails because every WmsApi request reads
        // Session.baseUrl anew.
        setting(Session.KEY_BASE_URL, deadUrl)
        click(list, R.id.refreshButton)
        await { text(list, R.id.statusText).startsWith("Ошибка загрузки: ") }
    }
}
