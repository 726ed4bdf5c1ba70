// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.entity.language;

/** A language of the language table (see ConfigUtils). */
public class Language {
    private final int id;
    private final String name;
    private final String code;

    public Language(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
