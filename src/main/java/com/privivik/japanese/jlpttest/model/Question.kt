/*
 * Mutable data holder for one test question; every field starts as null.
 */
package com.privivik.japanese.jlpttest.model

class Question {
    var question: String? = null
    var answers: ArrayList<String>? = null
    var correctAnswer: Int? = null
    var subQuestions: ArrayList<SubQuestion>? = null
    var numberOfQuestions: Int? = null
    var numberOfAnswers: Int? = null
    var explanation: String? = null
    /**
     * Private behind getuAnswer and setuAnswer; the setter takes only non-null strings, so once
     * set it cannot be reset to null.
     */
    private var uAnswer: String? = null
    var correctAnswerList: ArrayList<Int>? = null

    fun getuAnswer(): String? {
        return uAnswer
    }

    fun setuAnswer(uAnswer: String) {
        this.uAnswer = uAnswer
    }
}
