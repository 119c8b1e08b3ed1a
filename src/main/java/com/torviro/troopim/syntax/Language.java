/*
 * Defines each highlightable language by three regexes: its keywords, its comment forms, and marks
 * whose match count scores how much a snippet looks like it.
 */
package com.torviro.troopim.syntax;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The languages a code snippet is highlighted in: each has its keywords, its comments and the
 * marks that tell its code from the others'.
 */
public enum Language {

    JAVA("abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do|double|else|enum|extends|final|finally|float|for|if|implements|import|instanceof|int|interface|long|native|new|null|package|private|protected|public|return|short|static|super|switch|synchronized|this|throw|throws|try|void|volatile|while|true|false",
            "//[^\\n]*|/\\*[\\s\\S]*?\\*/",
            "\\b(public|private|protected)\\s+(static\\s+)?(class|void|final|[A-Z]\\w*)\\b|\\bSystem\\.out\\.|\\bnew\\s+[A-Z]\\w*\\s*\\(|;\\s*$|@Override"),
    PYTHON("and|as|assert|async|await|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise|return|try|while|with|yield|None|True|False|self|print",
            "#[^\\n]*",
            "\\bdef\\s+\\w+\\s*\\(.*\\)\\s*:|\\belif\\b|\\bself\\b|\\bNone\\b|\\bprint\\s*\\(|:\\s*$|\\bimport\\s+\\w+\\s*$|\\bfrom\\s+\\w+\\s+import\\b"),
    GO_LANG("break|case|chan|const|continue|default|defer|else|fallthrough|for|func|go|goto|if|import|interface|map|package|range|return|select|struct|switch|type|var|nil|true|false|string|int|bool|error",
            "//[^\\n]*|/\\*[\\s\\S]*?\\*/",
            "\\bfunc\\s+(\\(.*\\)\\s*)?\\w+\\s*\\(|\\bpackage\\s+main\\b|:=|\\bfmt\\.|\\bchan\\b|\\bdefer\\b|\\bnil\\b");

    final Pattern keywords;
    final Pattern comments;
    private final Pattern marks;

    Language(String keywords, String comments, String marks) {
        // Keywords are grouped and bounded by \b, so "int" matches alone but not inside "print".
        this.keywords = Pattern.compile("\\b(" + keywords + ")\\b");
        this.comments = Pattern.compile(comments);
        // MULTILINE lets $ in marks such as ";\s*$" or ":\s*$" match at each line end, so every
        // such line counts.
        this.marks = Pattern.compile(marks, Pattern.MULTILINE);
    }

    /**
     * How many of this language's marks the code holds.
     */
    int score(String code) {
        // Counts non-overlapping matches; LanguageNew.detect compares these counts across
        // languages.
        int count = 0;
        Matcher matcher = marks.matcher(code);
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
