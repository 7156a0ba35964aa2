// Stand-in for net.java.sen.StringTagger (Sen, not served here): splits text into tokens through
// Kuromoji. Whitespace makes no token, as in Sen.
package net.java.sen;

import com.atilika.kuromoji.ipadic.Tokenizer;
import java.util.List;
import net.java.sen.dictionary.Morpheme;
import net.java.sen.dictionary.Token;

public final class StringTagger {
    private final Tokenizer tokenizer;

    StringTagger(Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    /** Appends the tokens of text to tokens and returns that list. */
    public List<Token> analyze(String text, List<Token> tokens) {
        if (text == null) return tokens;
        for (com.atilika.kuromoji.ipadic.Token t : tokenizer.tokenize(text)) {
            if (t.getSurface().trim().isEmpty()) continue;
            tokens.add(new Token(t.getSurface(), new Morpheme(t.getReading(), t.getBaseForm(), t.getConjugationType())));
        }
        return tokens;
    }
}
