// Stand-in for net.java.sen.dictionary.Morpheme (Sen, not served here): a token's dictionary data.
// The IPADIC writes "*" for a field it does not know; an unknown reading gives no readings.
package net.java.sen.dictionary;

import java.util.Collections;
import java.util.List;

public final class Morpheme {
    private final List<String> readings;
    private final String basicForm;
    private final String conjugationalType;

    public Morpheme(String reading, String basicForm, String conjugationalType) {
        this.readings = reading == null || "*".equals(reading)
                ? Collections.<String>emptyList() : Collections.singletonList(reading);
        this.basicForm = basicForm;
        this.conjugationalType = conjugationalType;
    }

    /** Katakana readings; empty for a word the dictionary does not know. */
    public List<String> getReadings() {
        return readings;
    }

    public String getBasicForm() {
        return basicForm;
    }

    public String getConjugationalType() {
        return conjugationalType;
    }
}
