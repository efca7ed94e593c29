/*
 * Uses MainActivity under Robolectric the way a user does, for the start and the tests: launches it
 * from the launcher, lets background calls finish, and reads what the screen shows.
 */
package net.torlavia.agent

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Screen {
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup()

    /** Launches the app and enrolls it from the form. */
    fun enroll(url: String, code: String) = launch().get().apply {
        type(R.id.serverField, url)
        type(R.id.codeField, code)
        tap(R.id.enrollButton)
    }

    fun MainActivity.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    fun MainActivity.type(id: Int, s: String) = requireViewById<TextView>(id).setText(s)

    /** Taps a view, then waits until the IO calls are back and the screen stays still. */
    fun MainActivity.tap(id: Int) {
        requireViewById<View>(id).performClick()
        settle()
    }

    fun MainActivity.settle() {
        var last = ""
        var still = 0
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = show()
            still = if (now == last && !now.contains('…')) still + 1 else 0
            if (still == 3) return
            last = now
            Thread.sleep(25)
        }
    }

    fun MainActivity.show(): String = (
        if (shown(R.id.enrollSection)) {
            "[attivazione] server: ${text(R.id.serverField)} | codice: ${text(R.id.codeField)} | [${text(R.id.enrollButton)}]"
        } else {
            "[connessione] ${text(R.id.deviceText)} | [${text(R.id.connectButton)}] [${text(R.id.resetButton)}]"
        }
        ) + "\n  stato: ${text(R.id.statusText)}"
}
