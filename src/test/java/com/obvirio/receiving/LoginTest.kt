/*
 * Takes the login screen through its cases in order. These are the version text, a blank password
 * rejected on the spot, a wrong password and a user without an organization both rejected by the
 * backend, and finally a valid login. The valid login finishes the screen, starts the document
 * list and stores org-north as the current organization.
 */
package com.obvirio.receiving

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun showsVersionRejectsBadLoginsAndOpensDocumentList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Версия приложения: 1.0 (code 1)", text(login, R.id.appVersionText))
        // The whitespace-only password counts as empty, and the message is checked without await,
        // so the check happens before any request.
        typeLogin(login, "petrov", "   ")
        assertEquals("Заполните логин и пароль", text(login, R.id.statusText))
        typeLogin(login, "petrov", "wrong")
        await { text(login, R.id.statusText) == "Ошибка входа: Неверный логин или пароль" }
        typeLogin(login, "novikov", "priemka3")
        await { text(login, R.id.statusText) == "Ошибка входа: У пользователя нет организации" }
        typeLogin(login, "petrov", "priemka1")
        await { login.isFinishing }
        assertEquals(DocumentListActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("org-north", Session.currentOrganizationId)
    }
}
