/*
 * Keeps a width:height ratio divided by its greatest common divisor, so equal ratios give equal
 * objects and the same hash whatever numbers built them.
 */
package com.privivik.japanese.camera.google.base

/**
 * A width:height ratio such as 4:3, kept in lowest terms.
 */
class AspectRatio private constructor(val x: Int, val y: Int) {

    /**
     * For example 4:3 gives about 1.333.
     */
    fun toFloat(): Float = x.toFloat() / y

    override fun equals(other: Any?): Boolean = other is AspectRatio && other.x == x && other.y == y

    override fun hashCode(): Int = 31 * x + y

    override fun toString(): String = "$x:$y"

    companion object {
        @JvmStatic
        fun of(x: Int, y: Int): AspectRatio {
            // For example of(1920, 1080) finds 120 and gives 16:9, and of(8, 6) equals of(4, 3).
            val g = gcd(x, y)
            return AspectRatio(x / g, y / g)
        }

        /**
         * Euclid's method: gcd(1920, 1080) goes through 840, 240 and 120 and ends at gcd(120, 0) =
         * 120.
         */
        private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
    }
}
