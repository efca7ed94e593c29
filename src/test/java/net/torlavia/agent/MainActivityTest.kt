/*
 * Checks what a first launch shows and that enrolling without a code is refused.
 */
package net.torlavia.agent

import net.torlavia.agent.Screen.shown
import net.torlavia.agent.Screen.tap
import net.torlavia.agent.Screen.text
import net.torlavia.agent.Screen.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensOnTheEnrollmentForm() {
        val a = Screen.launch().get()
        assertTrue(a.shown(R.id.enrollSection))
        assertFalse(a.shown(R.id.connectSection))
        assertEquals("https://vpn.company.example", a.text(R.id.serverField))
        assertEquals(a.getString(R.string.status_idle), a.text(R.id.statusText))
    }

    @Test
    fun enrollWithoutCodeAsksForIt() {
        val a = Screen.launch().get()
        // A code of only spaces counts as no code: a toast asks for it and the form stays open.
        a.type(R.id.codeField, "  ")
        a.tap(R.id.enrollButton)
        assertEquals("Inserisci il codice di attivazione", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shown(R.id.enrollSection))
    }
}
