// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

/** One synthesis request. */
public class SynthesisData {
    private final Language language;
    private final String text;
    private final boolean toFile;
    private final int session;

    public SynthesisData(Language language, String text, boolean toFile, int session) {
        this.language = language;
        this.text = text;
        this.toFile = toFile;
        this.session = session;
    }

    public Language getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }

    public boolean isToFile() {
        return toFile;
    }

    public int getSession() {
        return session;
    }
}
