package app.format

import java.util.regex.Pattern

/**
 * Holds the pattern that matches `<span>` tags carrying a color value.
 */
object ColorSpanPatterns {
    /**
     * Group 1 is the text after '#' up to whitespace, ';' or a quote; group 2 is the span's inner
     * text.
     */
    val pattern: Pattern = Pattern.compile("<span.*?(?:color)?:\\s*?#([^,]*?)[\\s;\"].*?>(.*?)</span>")
}
