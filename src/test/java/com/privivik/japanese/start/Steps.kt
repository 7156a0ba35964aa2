package com.privivik.japanese.start

import android.app.Activity

/** Opens the search tab's drawer and taps its row [row] (a string resource). */
fun AppHost.drawer(row: Int) {
    tap(com.privivik.japanese.R.id.btnMenu)
    tap(text = current.getString(row))
}

/** The user comes back to the screen under [current] once it has finished (back, or its job done). */
fun AppHost.backTo(type: Class<out Activity>): Activity {
    runUntil { current.isFinishing || current.isDestroyed || type.isInstance(current) }
    current = started.last { type.isInstance(it) && !it.isFinishing }
    return current
}
