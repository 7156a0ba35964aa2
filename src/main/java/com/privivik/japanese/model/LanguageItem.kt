/*
 * Exposes indexes 0, 1 and 4 of a string array as code, name and flag.
 */
package com.privivik.japanese.model

class LanguageItem(var languagesInformation: Array<String>?, var position: Int) {

    val name: String
        get() = languagesInformation!![1]

    val code: String
        get() = languagesInformation!![0]

    val flag: String
        get() = languagesInformation!![4]
}
