// Stand-in for net.java.sen.dictionary.Token (Sen, not served here): one word of the analysed text.
package net.java.sen.dictionary;

public final class Token {
    private final String surface;
    private final Morpheme morpheme;

    public Token(String surface, Morpheme morpheme) {
        this.surface = surface;
        this.morpheme = morpheme;
    }

    public String getSurface() {
        return surface;
    }

    public Morpheme getMorpheme() {
        return morpheme;
    }
}
