// Stand-in for net.java.sen.SenFactory (Sen, Japanese morphological analysis; not served here). The
// analysis is handed on to the served Kuromoji analyser with the IPADIC dictionary, which Sen used too.
package net.java.sen;

import com.atilika.kuromoji.ipadic.Tokenizer;

public final class SenFactory {
    private static Tokenizer tokenizer;

    private SenFactory() {}

    /** The configuration argument is ignored: Kuromoji carries its dictionary. */
    public static synchronized StringTagger getStringTagger(String configuration) {
        if (tokenizer == null) tokenizer = new Tokenizer();
        return new StringTagger(tokenizer);
    }
}
