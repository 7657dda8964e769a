/*
 * Turns a line-based change log into one styled HTML page for display. The source text is the
 * saved "what's new" preference when it is not blank, otherwise the bundled raw changelog
 * resource. Each non-empty line is classified by its first character as a title, subtitle, free
 * text, list item or version marker, and anything else becomes body text. openList and closeList
 * wrap consecutive bullet or numbered items in a single list block. They track this through the
 * shared listMode and sb fields, which getLogHtml resets at the start of every call.
 */
package com.galralor.theplug.utility

import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader

class ChangeLogProcessor {

    /**
     * Records which list wrapper is currently open in sb, so the matching closing tags can be
     * written.
     */
    private enum class ListMode { NONE, ORDERED, UNORDERED }

    private var listMode = ListMode.NONE
    private val sb = StringBuilder()

    /**
     * Reports the first-run flag from preferences, so a brand new install can be given the whole
     * log.
     */
    fun shouldShowFullLogByDefault(): Boolean = AppController.prefs.firstRunEver

    /**
     * Builds the page in a fixed order: style header, parsed lines, any still-open list closed,
     * then the body and html closing tags. When full is false, $ markers decide which lines are
     * emitted; when true, every non-marker line is rendered.
     */
    fun getLogHtml(full: Boolean): String {
        sb.clear()
        // The buffer and list state persist between calls, so both are cleared here; without this
        // a second call would append to the previous page.
        listMode = ListMode.NONE
        sb.append("<html><head><style>\n" +
                "    /* Zero out body margins to eliminate the top blank space gap */\n" +
                "    body { \n" +
                "        background-color: #E0E0E0; \n" +
                "        color: #212121; \n" +
                "        font-family: sans-serif; \n" +
                "        padding: 0px; \n" +
                "        margin-left: 10px;\n" +
                "         margin-right: 10px;\n" +
                "        font-size: 14px; \n" +
                "    }\n" +
                "    /* Tighten first element spacing rules */\n" +
                "    .title { \n" +
                "        font-size: 16px; \n" +
                "        font-weight: bold; \n" +
                "        color: #000000; \n" +
                "        margin-top: 20px;\n" +
                "        margin-bottom: 4px; \n" +
                "    }\n" +
                "    .subtitle { font-size: 15px; font-weight: bold; color: #424242; margin-top: 6px; }\n" +
                "    .freetext { font-style: italic; color: #616161; margin-bottom: 10px; }\n" +
                "    .bodytext { margin-bottom: 4px; line-height: 1.2; }\n" +
                "    .list { margin-left: 4px; margin-bottom: 12px; }\n" +
                "    ul, ol { margin-top: 4px; margin-bottom: 4px; padding-left: 20px; }\n" +
                "    li { margin-bottom: 4px; }\n" +
                "</style></head><body>")

        try {
            val prefs = AppController.prefs
            val whatsNewKey = AppController.appContext.getString(R.string.whats_new)
            val savedLogFromPref = prefs.getString(whatsNewKey) ?: ""
            // A non-blank saved log takes precedence over the packaged resource.
            val reader = if (savedLogFromPref.isBlank()) {
                BufferedReader(
                    InputStreamReader(
                        AppController.appContext.resources
                            .openRawResource(R.raw.changelog)
                    )
                )
            } else {
                BufferedReader(StringReader(savedLogFromPref))
            }

            // Starts false, so lines before the first marker are always emitted.
            var pastHeader = false
            reader.useLines { lines ->
                for (line in lines) {
                    // Trims spaces and control characters, e.g. "  * fixed crash\t" becomes "*
                    // fixed crash".
                    val trimmed = line.trim { it <= ' ' }
                    if (trimmed.isEmpty()) continue
                    val first = trimmed[0]

                    if (first == '$') {
                        // Markers close any open list and are never rendered themselves.
                        closeList()
                        val marker = tail(trimmed)
                        if (!full) {
                            // In summary mode, the end marker switches output off and a marker
                            // equal to the last recorded version switches it back on; other
                            // markers leave the state unchanged.
                            if (AppController.prefs.lastVersion == marker) pastHeader = false
                            else if (marker == EOCL) pastHeader = true
                        }
                        continue
                    }

                    if (pastHeader) continue

                    when (first) {
                        '%' -> {
                            closeList()
                            sb.append("<div class='title'>" + tail(trimmed) + "</div>\n")
                        }

                        '_' -> {
                            closeList()
                            sb.append("<div class='subtitle'>" + tail(trimmed) + "</div>\n")
                        }

                        '!' -> {
                            closeList()
                            sb.append("<div class='freetext'>" + tail(trimmed) + "</div>\n")
                        }

                        '*' -> {
                            // Consecutive '*' lines share one ul block; a following '#' line
                            // closes it and opens an ol block.
                            openList(ListMode.UNORDERED)
                            sb.append("<li>" + tail(trimmed) + "</li>\n")
                        }

                        '#' -> {
                            openList(ListMode.ORDERED)
                            sb.append("<li>" + tail(trimmed) + "</li>\n")
                        }

                        else -> {
                            // This second trim uses Kotlin's general whitespace test, which can
                            // strip characters the first pass kept, hence the emptiness check.
                            val body = trimmed.trim()
                            if (body.isNotEmpty()) {
                                closeList()
                                sb.append("<div class='bodytext'>" + body + "</div>\n")
                            }
                        }
                    }
                }
            }

            // Closes a list left open by the final lines so the markup stays balanced.
            closeList()
            reader.close()

        } catch (e: IOException) {
            e.printStackTrace()
            // The message follows whatever was built before the failure, and the closing tags
            // below are still appended.
            sb.append("Error parsing changelog file resource asset.")
        }

        sb.append("</body></html>")
        return sb.toString()
    }

    /**
     * Drops the one-character prefix and surrounding spaces: "%  Version 3 " yields "Version 3".
     */
    private fun tail(s: String): String {
        return s.substring(1).trim { it <= ' ' }
    }

    private fun openList(targetMode: ListMode) {
        // Reopening the same kind of list does nothing, which keeps adjacent items in one list.
        if (listMode != targetMode) {
            closeList()
            if (targetMode == ListMode.ORDERED) sb.append("<div class='list'><ol>\n")
            else if (targetMode == ListMode.UNORDERED) sb.append("<div class='list'><ul>\n")
            listMode = targetMode
        }
    }

    private fun closeList() {
        if (listMode == ListMode.ORDERED) sb.append("</ol></div>\n")
        else if (listMode == ListMode.UNORDERED) sb.append("</ul></div>\n")
        listMode = ListMode.NONE
    }

    companion object {
        /**
         * Marker text that ends the summary section.
         */
        private const val EOCL = "END_OF_CHANGE_LOG"
    }
}
