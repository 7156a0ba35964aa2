/*
 * Plain holder of three text labels and an integer icon.
 */
package com.privivik.japanese.model

class PracticeItem(var typeName: String, var typeWord: String, var typePickWord: String, var icon: Int)
