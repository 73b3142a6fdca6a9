// Stand-in for NewPipe Extractor (no registry serves it): only the members that ytm calls, written
// from those callers. Every request goes through the Downloader handed to NewPipe.init.
package org.schabi.newpipe.extractor

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

object NewPipe {
    private lateinit var dl: Downloader
    private lateinit var loc: Localization
    private lateinit var country: ContentCountry

    @JvmStatic fun init(d: Downloader, l: Localization, c: ContentCountry) { dl = d; loc = l; country = c }
    @JvmStatic fun getDownloader() = dl

    /** GETs a YouTube page in the session's language and country; its answer is JSON. */
    internal fun get(url: String): JSONObject {
        // Unlike NewPipe's real extractors, which parse YouTube's own responses, every page here
        // must be one JSON object.
        val full = url + (if ('?' in url) "&" else "?") + "hl=" + loc.languageCode + "&gl=" + country.countryCode
        val r = dl.execute(Request("GET", full, mapOf("Accept-Language" to listOf(loc.languageCode)), null))
        if (r.responseCode() != 200) throw IOException("HTTP " + r.responseCode() + " for " + url)
        return JSONObject(r.responseBody())
    }

    /**
     * Every entry becomes a StreamInfoItem, whereas a real YouTube search can also yield channel
     * and playlist items.
     */
    internal fun items(a: JSONArray): List<Any> = (0 until a.length()).map { a.getJSONObject(it) }.map {
        StreamInfoItem("https://www.youtube.com/watch?v=" + it.getString("id"), it.getString("title"),
            it.optString("uploader"), listOf(Image(it.getString("thumb"))), it.getLong("duration"),
            StreamType.valueOf(it.getString("type")))
    }
}

class Image(val url: String)

enum class MediaFormat(val suffix: String) { M4A("m4a"), WEBMA("webm") }

object ServiceList {
    @JvmField val YouTube = StreamingService()
}

class StreamingService {
    fun getSearchExtractor(query: String, contentFilters: List<String>, sortFilter: String) =
        SearchExtractor(query, contentFilters, sortFilter)
}

class SearchExtractor(private val query: String, private val filters: List<String>, private val sort: String) {
    lateinit var initialPage: InfoItemsPage; private set

    fun fetchPage() {
        val o = NewPipe.get("https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8") +
            "&filter=" + filters.joinToString(",") + "&sort=" + sort)
        initialPage = InfoItemsPage(NewPipe.items(o.getJSONArray("items")))
    }
}

class InfoItemsPage(val items: List<Any>)
