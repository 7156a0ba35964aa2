/*
 * Enumerates four result kinds, with ordinals in declaration order from MATCHES.
 */
package com.privivik.japanese.model

enum class RESULT_TYPE {
    MATCHES,
    RELATIVE,
    AUTO_TRANSLATE,
    GRAMMAR
}
