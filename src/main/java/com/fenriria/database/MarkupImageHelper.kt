/*
 * Extracts image URLs from text: convert keeps markdown URLs that mention jpg, png or jpeg, and
 * getImageLinksFromHtml collects img src values in order, both logging results.
 */
package com.fenriria.database

import android.util.Log
import java.util.regex.Pattern

object MarkupImageHelper {


    fun convert(mdString: String) : List<String> {
        // Find every URL, then keep the ones pointing to images
        val urlRegex = Regex("\\b((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])")


        val matches = urlRegex.findAll(mdString).toList()

        Log.e("TAG112233", "convert: ${matches.map { it.value }}" )


        val imageLinks = matches.map { it.value }.toList()

        // A substring test, so a URL with .png anywhere, even in its query, is kept.
        return imageLinks.filter { it.contains(".jpg") || it.contains(".png") || it.contains(".jpeg") }


    }


        fun getImageLinksFromHtml(htmlString: String): List<String> {

            val imgSrcCount = htmlString.split("<img").size - 1
            Log.e("TAG112233", "getImageLinksFromHtml: $imgSrcCount")
            // Group 1 holds the src value without quotes; unquoted values end at whitespace or >.
            val pattern: Pattern = Pattern.compile("<img[^>]*\\s+src\\s*=\\s*['\"]?([^'\"\\s>]+)['\"]?[^>]*>")
            val matcher = pattern.matcher(htmlString)

            val links = mutableListOf<String>()
            while (matcher.find()) {
                val link = matcher.group(1)
                link?.let {
                    links.add(it)
                }
            }

            Log.e("TAG112233", "getImageLinksFromHtml: $links", )

            return links
        }



}
