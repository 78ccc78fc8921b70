package net.dravilia.solarman.core.logger

/** Keeps a record on one line: CR and LF become the two-character escapes `\r` and `\n`. */
fun escapeLogRecordLine(text: String): String =
    text.replace("\r", "\\r").replace("\n", "\\n")

/**
 * Makes a value safe inside a bracketed tag such as `Poll[alias]`: a backslash is doubled,
 * brackets and control characters become `\uXXXX`, so the tag's own brackets stay unambiguous.
 */
fun escapeLogTagComponent(text: String): String = buildString {
    for (c in text) {
        when {
            c == '\\' -> append("\\\\")
            c == '[' || c == ']' || c.isISOControl() -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
}

/** Escapes a value written between double quotes; the log replay's unescaping is its inverse. */
fun escapeQuotedLogValue(text: String): String =
    // Order matters: backslashes are escaped first so the backslashes added for quotes and
    // newlines are not doubled.
    text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

/** Lowercase hex, two digits a byte, no separators (the form the log replay reads). */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }
