/*
 * The start: the host's part, and no more. Robolectric plays the phone; the launcher opens
 * MainActivity, and the user's steps from -Dsteps (separated by ';') are carried out one by one,
 * printing the screen after each:
 *   server <url> | code <text> | tap enroll|connect|reset | consent yes|no | restart
 * "consent" answers the system's VPN consent dialog; "restart" opens the app again.
 */
package net.torlavia.agent

import android.app.Activity
import net.torlavia.agent.Screen.settle
import net.torlavia.agent.Screen.show
import net.torlavia.agent.Screen.tap
import net.torlavia.agent.Screen.type
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        var app = Screen.launch()
        println("avvio\n  ${app.get().show()}")
        for (step in System.getProperty("steps", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val (verb, arg) = (step.split(' ', limit = 2) + "").map(String::trim)
            val a = app.get()
            val toasts = ShadowToast.shownToastCount()
            when (verb) {
                "server" -> a.type(R.id.serverField, arg)
                "code" -> a.type(R.id.codeField, arg)
                "tap" -> a.tap(
                    mapOf("enroll" to R.id.enrollButton, "connect" to R.id.connectButton, "reset" to R.id.resetButton)[arg]
                        ?: error("tap enroll|connect|reset"),
                )
                "consent" -> {
                    val asked = shadowOf(a).nextStartedActivityForResult ?: error("nessun consenso richiesto")
                    // The system remembers a granted consent, so prepare() asks no more.
                    if (arg == "yes") ShadowVpnService.setPrepareResult(null)
                    shadowOf(a).receiveResult(asked.intent, if (arg == "yes") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                }
                "restart" -> { app.pause().stop().destroy(); app = Screen.launch() }
                else -> error("passo sconosciuto: $step")
            }
            app.get().settle()
            println("$step\n  ${app.get().show()}")
            if (ShadowToast.shownToastCount() > toasts) println("  avviso: ${ShadowToast.getTextOfLatestToast()}")
            if (shadowOf(app.get()).peekNextStartedActivityForResult() != null) println("  il sistema chiede il consenso VPN (consent yes|no)")
        }
    }
}
