/*
 * Mutable holder for one test part: its questions and optional audio URL and name.
 */
package com.privivik.japanese.jlpttest.model

class Part {
    var questions: ArrayList<Question>? = null
    var audioUrl: String? = null
    var audioName: String? = null
}
