/*
 * Drives a WebView through injected JavaScript to go back with a fallback, highlight search
 * matches, scroll to a link matching a URI, and read out the page HTML. Each script is built in
 * Kotlin with the caller's text escaped into a JavaScript string literal, then run with
 * evaluateJavascript. Only getHtml reads a script's result, which arrives later as a JSON-encoded
 * string. Highlight calls share page state through the highlightedSearch class and a window flag,
 * so each call first unwraps the previous highlights.
 */
package com.fenriria.utils.extensions

import android.net.Uri
import android.webkit.WebView
import org.json.JSONTokener

fun WebView.goBackOr(fn: () -> Unit) {
    // The fallback runs only when the WebView has no history entry to go back to.
    if (this.canGoBack()) this.goBack() else fn()
}

/**
 * A null or blank search only removes existing highlights. Otherwise each text node outside script
 * and style elements is split on a case-insensitive match and rebuilt, with every match inside a
 * highlightedSearch span. For example, searching "cat" in "Cat cat" splits it into "", " ", ""
 * with matches "Cat" and "cat", giving span(Cat), " ", span(cat). The search is escaped twice:
 * here for the string literal and in the page for RegExp metacharacters, so "a.b" matches only the
 * literal text.
 */
fun WebView.highlightSearch(search: String?) {

    // Escape and sanitize the search string to be used in JavaScript
    val escapedSearch = search?.replace("\\", "\\\\")
        ?.replace("'", "\\'")
        ?.replace("\"", "\\\"")
        ?.replace("\n", "\\n")
        ?.replace("\r", "\\r")

    // JavaScript to remove old highlights and add new ones
    val highlightScript =
        if (escapedSearch.isNullOrBlank()) """
        javascript:(function() {
            var highlights = document.querySelectorAll('.highlightedSearch');
            for (var i = 0; i < highlights.length; i++) {
                var parent = highlights[i].parentNode;
                parent.replaceChild(document.createTextNode(highlights[i].textContent), highlights[i]);
            }
        })();
        """ else """
        javascript:(function() {
            if (window.__highlightStyleAdded !== true) {
                var style = document.createElement('style');
                style.innerHTML = '.highlightedSearch { background-color: yellow; }';
                document.head.appendChild(style);
                window.__highlightStyleAdded = true;
            }

            // Remove old highlights
            var highlights = document.querySelectorAll('.highlightedSearch');
            for (var i = 0; i < highlights.length; i++) {
                var parent = highlights[i].parentNode;
                parent.replaceChild(document.createTextNode(highlights[i].textContent), highlights[i]);
            }

            // Escape RegExp special characters
            function escapeRegExp(string) {
                return string.replace(/[.*+?^${'$'}{}()|[\]\\]/g, '\\$&');
            }

            // Highlight new matches
            function highlightText(node) {
                if (node.nodeType === 3) {
                    var re = new RegExp(escapeRegExp('$escapedSearch'), 'gi');
                    var match = node.data.match(re);
                    if (match) {
                        // Built as nodes, not parsed as HTML, so the page's text stays text.
                        var parts = node.data.split(re);
                        var temp = document.createElement('span');
                        for (var j = 0; j < parts.length; j++) {
                            if (j > 0) {
                                var span = document.createElement('span');
                                span.className = 'highlightedSearch';
                                span.textContent = match[j - 1];
                                temp.appendChild(span);
                            }
                            if (parts[j]) temp.appendChild(document.createTextNode(parts[j]));
                        }
                        while (temp.firstChild) {
                            node.parentNode.insertBefore(temp.firstChild, node);
                        }
                        node.parentNode.removeChild(node);
                    }
                } else if (node.nodeType === 1 && node.childNodes && !/(script|style)/i.test(node.tagName)) {
                    for (var i = 0; i < node.childNodes.length; i++) {
                        highlightText(node.childNodes[i]);
                    }
                }
            }

            highlightText(document.body);
        })();
        """

    // Evaluate the JavaScript
    this.evaluateJavascript(highlightScript, null)
}

/**
 * Scrolls the first anchor whose resolved href exactly equals the URI string to the centre of the
 * view, so the URI must be in the absolute form the browser reports for href.
 */
fun WebView.navigateToUrlIfPresent(uri: Uri) {
    // Escape the uri so it can be placed inside a JavaScript string literal
    val escapedUri = uri.toString().replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
    // The scroll waits until every image has fired load or error, because images that load later
    // could move the anchor. With three images of which two are already complete, the count
    // reaches 3 on the third image's event.
    val scrollToAnchorScript = """
        (function scrollToMatchingHrefWhenReady() {
            const url = "$escapedUri";
            function scrollToHref() {
                const anchors = document.querySelectorAll("a");
                for (let i = 0; i < anchors.length; i++) {
                    if (anchors[i].href === url) {
                        anchors[i].scrollIntoView({ behavior: 'smooth', block: 'center' });
                        return true;
                    }
                }
                return false;
            }
    
            // Wait until all images are loaded
            const images = Array.from(document.images);
            if (images.length === 0 || images.every(img => img.complete)) {
                scrollToHref();
            } else {
                let loaded = 0;
                images.forEach(img => {
                    if (img.complete) {
                        loaded++;
                        return;
                    }
                    img.addEventListener('load', () => {
                        loaded++;
                        if (loaded === images.length) {
                            scrollToHref();
                        }
                    });
                    img.addEventListener('error', () => {
                        loaded++;
                        if (loaded === images.length) {
                            scrollToHref();
                        }
                    });
                });
            }
        })();
        """.trimIndent()

    // The script's result is ignored, so the caller is not told whether a matching anchor was
    // found.
    this.evaluateJavascript(scrollToAnchorScript, null)
}

/**
 * Serialises the live DOM, collapses all whitespace, and breaks lines only where whitespace
 * separates two tags, so "<p>a</p>  <p>b</p>" becomes "<p>a</p>\n<p>b</p>".
 */
fun WebView.getHtml(callback: (String) -> Unit) {
    // The callback runs asynchronously, after getHtml has returned. If the script yields no value,
    // the decoded text is "null".
    this.evaluateJavascript("(function() { " +
            "var html = document.documentElement.outerHTML;" +
            "html = html.replace(/\\n/g, '');" +
            "html = html.replace(/\\s+/g, ' ');" +
            "html = html.replace(/> </g, '>\\n<');" +
            "return html;" +
            "})();") { html ->
        // The result is returned as a JSON string, so it is decoded as one
        val cleanHtml = JSONTokener(html).nextValue().toString()
            .replace("\t", "    ") // replace tabs with spaces, for consistency

        // Now you have a clean HTML string to work with
        callback(cleanHtml)
    }
}
