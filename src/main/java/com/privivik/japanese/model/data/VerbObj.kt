/*
 * Pairs a name string with a word string, both non-null and mutable.
 */
package com.privivik.japanese.model.data

class VerbObj(var name: String, var word: String)
