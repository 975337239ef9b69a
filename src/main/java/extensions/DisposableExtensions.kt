package extensions

object DisposableExtensions {

    /**
     * Drops the whitespace from a comma-separated list, so "US, CA" gives "US,CA". An empty input
     * stays empty.
     */
    fun normalizeList(raw: String): String = raw.filterNot { it.isWhitespace() }
}
