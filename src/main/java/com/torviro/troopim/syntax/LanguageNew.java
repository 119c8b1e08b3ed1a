package com.torviro.troopim.syntax;

/**
 * The language a CodingView is told to show its code in; AUTO lets it find the language from the
 * code itself.
 */
public enum LanguageNew {

    AUTO(null), JAVA(Language.JAVA), PYTHON(Language.PYTHON), GO(Language.GO_LANG);

    final Language language;

    LanguageNew(Language language) {
        this.language = language;
    }

    /**
     * The language whose marks the code holds most of; JAVA where it holds none.
     */
    static LanguageNew detect(String code, int[] relevance) {
        LanguageNew best = JAVA;
        int bestScore = 0, total = 0;
        for (LanguageNew candidate : values()) {
            if (candidate.language == null) continue;
            int score = candidate.language.score(code);
            total += score;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        relevance[0] = total == 0 ? 0 : bestScore * 100 / total;
        return best;
    }
}
