/*
 * Represents HTML content either as inline text or as a URL; inline text becomes a JavaScript
 * preview call string.
 */
package com.fenriria.ui.projects

import android.content.Context

sealed class HtmlContentType {
    data class HtmlText(val text: String) : HtmlContentType() {
        fun getEscapedTextJSFunction(context: Context, formId: String?): String {
            var escapedText =
                replaceImageUrlsWithFileUrls(mdText = escapeForText(text), context = context)
            // A non-null formId appends a fixed feedback link with the escaped id.
            if (formId != null) {
                escapedText += ("<br><br><a style=\"" +
                        "position: fixed;" +
                        " right: 0;\" " +
                        " href=\"undefined://Form/" + escapeForText(formId) + "\">Send Feedback</a><br><br>")
            }
            // Quotes were escaped earlier, so the text stays one string argument.
            return "preview(\'$escapedText\')"
        }
    }

    data class UrlLink(val url: String) : HtmlContentType()
}
