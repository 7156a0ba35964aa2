/*
 * Mutable holder for a nested question; it keeps both an Int userAnswer and a private string
 * uAnswer that setuAnswer cannot reset to null.
 */
package com.privivik.japanese.jlpttest.model

class SubQuestion {
    var question: String? = null
    var answers: ArrayList<String>? = null
    var correctAnswer: Int? = null
    var userAnswer: Int? = null
    var explanation: String? = null
    private var uAnswer: String? = null

    fun getuAnswer(): String? {
        return uAnswer
    }

    fun setuAnswer(uAnswer: String) {
        this.uAnswer = uAnswer
    }
}
