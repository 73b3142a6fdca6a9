// Stand-in for NewPipe Extractor's stream package: stream info, its audio streams and its related
// items, parsed from the YouTube page that NewPipe fetches through its Downloader.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe

enum class DeliveryMethod { PROGRESSIVE_HTTP, HLS }

enum class StreamType { VIDEO_STREAM, LIVE_STREAM }

class StreamInfoItem(val url: String, val name: String, val uploaderName: String?, val thumbnails: List<Image>,
                     val duration: Long, val streamType: StreamType)

class AudioStream(val content: String, val deliveryMethod: DeliveryMethod, val format: MediaFormat?, val averageBitrate: Int)

class StreamInfo(val audioStreams: List<AudioStream>, val relatedItems: List<Any>) {
    companion object {
        @JvmStatic fun getInfo(url: String): StreamInfo {
            val o = NewPipe.get(url)
            val a = o.getJSONArray("audio")
            return StreamInfo((0 until a.length()).map { a.getJSONObject(it) }.map { s ->
                AudioStream(s.getString("url"), DeliveryMethod.valueOf(s.getString("delivery")),
                    MediaFormat.entries.firstOrNull { it.suffix == s.getString("format") }, s.getInt("bitrate"))
            }, NewPipe.items(o.getJSONArray("related")))
        }
    }
}
