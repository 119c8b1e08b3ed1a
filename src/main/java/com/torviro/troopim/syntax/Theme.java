/*
 * Holds the fixed colour sets, as ARGB ints, that the code views and SyntaxManager draw with.
 */
package com.torviro.troopim.syntax;

/**
 * The colours a snippet is drawn in.
 */
public enum Theme {

    ARDUINO_LIGHT(0xFFFFFFFF, 0xFF434F54, 0xFF00979C, 0xFF005C5F, 0xFF95A5A6, 0xFF8A7B52, 0xFF95A5A6),
    NOCTIS_WHITE(0xFFF4F6F6, 0xFF005661, 0xFFFF5792, 0xFF00B368, 0xFF8CA6A6, 0xFF7060EB, 0xFFA0B2B2);

    /**
     * Constructor argument order is background, text, keyword, string, comment, number,
     * lineNumber; a swapped pair colours the wrong parts.
     */
    final int background, text, keyword, string, comment, number, lineNumber;

    Theme(int background, int text, int keyword, int string, int comment, int number, int lineNumber) {
        this.background = background;
        this.text = text;
        this.keyword = keyword;
        this.string = string;
        this.comment = comment;
        this.number = number;
        this.lineNumber = lineNumber;
    }
}
