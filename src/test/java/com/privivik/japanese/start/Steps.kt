package com.privivik.japanese.start

/** Opens the search tab's drawer and taps its row [row] (a string resource). */
fun AppHost.drawer(row: Int) {
    tap(com.privivik.japanese.R.id.btnMenu)
    tap(text = current.getString(row))
}

