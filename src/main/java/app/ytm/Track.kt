/*
 * Holds one song's identity and display data, saved as JSON under short keys and built from
 * extractor stream items.
 */
package app.ytm

import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.stream.StreamInfoItem

data class Track(val url: String, val title: String, val artist: String, val thumb: String, val dur: Long) {
    fun toJson(): JSONObject = JSONObject().put("u", url).put("t", title).put("a", artist).put("i", thumb).put("d", dur)
    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Track(o.getString("u"), o.getString("t"), o.getString("a"), o.optString("i"), o.optLong("d"))
        fun from(i: StreamInfoItem) = Track(i.url, i.name, (i.uploaderName ?: "").removeSuffix(" - Topic"),
            i.thumbnails.firstOrNull()?.url ?: "", i.duration)
    }
}
