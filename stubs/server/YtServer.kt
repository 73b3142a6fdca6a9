// Stand-in for the YouTube and LRCLIB servers, which can't be reached here: one MockWebServer that
// the JVM's HTTPS proxy tunnels to, with a certificate for their hosts that the JVM's trust store
// trusts, so the app's own URLs stay. It answers from a small catalogue: InnerTube music search
// (WEB_REMIX) and /player, the pages that the NewPipe stand-in reads, generated WAV audio, and
// LRCLIB's /api/get and /api/search.
package stub

import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object YtServer {
    class Song(val id: String, val title: String, val artist: String, val dur: Long, val synced: String?, val plain: String?)

    val songs = listOf(
        Song("tophits0001", "Top Hits Anthem", "Nova", 185,
            "[00:00.50]First line\n[00:02.00]Second line\n[00:04.00]Third line", "First line\nSecond line\nThird line"),
        Song("newmusic001", "New Music Friday", "The Weekly", 212, "[00:01.00]Fresh start\n[00:03.00]Every week",
            "Fresh start\nEvery week"),
        Song("chillmix001", "Chill Mix Waves", "Lo Shore", 240, null, "Slow tide\nQuiet shore"),
        Song("arabic00001", "نجوم عربية جديدة", "فرقة الشرق", 199, null, null),
        Song("workout0001", "Workout Power", "Gym Crew", 175, "[00:00.00]Go\n[00:01.00]Push", "Go\nPush"),
    )

    /** Path to HTTP status: a test makes that endpoint fail. */
    val fail = ConcurrentHashMap<String, Int>()
    private var server: MockWebServer? = null

    /** Starts once per class loader; the certificate stays the same for the whole JVM. */
    @Synchronized fun start() {
        if (server != null) return
        val pem = System.getProperty("stub.pem")
        val cert = if (pem != null) HeldCertificate.decode(pem) else HeldCertificate.Builder()
            .addSubjectAlternativeName("music.youtube.com").addSubjectAlternativeName("www.youtube.com")
            .addSubjectAlternativeName("lrclib.net").build()
        if (pem == null) {
            val f = File.createTempFile("stub", ".p12").apply { deleteOnExit() }
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert.certificate) }
            f.outputStream().use { ks.store(it, "stubpass".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", f.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stubpass")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("stub.pem", cert.certificatePem() + cert.privateKeyPkcs8Pem())
        }
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.method == "CONNECT") MockResponse() else answer(request)
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server!!.port.toString())
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        // A path in fail gets its status before any routing, so it fails for every song and query.
        fail[u.encodedPath]?.let { return MockResponse().setResponseCode(it).setBody("stub failure") }
        val q = { k: String -> u.queryParameter(k) ?: "" }
        val song = songs.find { it.id == q("v") || it.id == q("id") }
        return when (u.encodedPath) {
            "/youtubei/v1/search" -> json(musicSearch(JSONObject(r.body.readUtf8()).getString("query")))
            "/youtubei/v1/player" -> json(player(JSONObject(r.body.readUtf8()).getString("videoId")))
            "/results" -> json(JSONObject().put("items", JSONArray(find(q("search_query")).map(::item))))
            "/watch" -> if (song == null) MockResponse().setResponseCode(404) else json(JSONObject()
                .put("audio", JSONArray().put(stream(song, "webm", 160000)).put(stream(song, "m4a", 128000)))
                .put("related", JSONArray(songs.filter { it != song }.map(::item))))
            "/videoplayback" -> if (song == null) MockResponse().setResponseCode(404)
                else MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(song))
            "/api/get" -> songs.find { it.title.equals(q("track_name"), true) && it.artist.equals(q("artist_name"), true) &&
                    Math.abs(it.dur - (q("duration").toLongOrNull() ?: 0)) <= 2 && (it.synced ?: it.plain) != null }
                ?.let { json(lyrics(it)) } ?: MockResponse().setResponseCode(404)
            "/api/search" -> json(JSONArray(find(q("q")).filter { (it.synced ?: it.plain) != null }.map(::lyrics)))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(o: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    /** Songs any of whose title or artist words is a word of the query. */
    private fun find(query: String): List<Song> {
        val words = query.lowercase().split(" ").filter { it.isNotEmpty() }
        return songs.filter { s -> "${s.title} ${s.artist}".lowercase().split(" ").any { it in words } }
    }

    private fun thumb(s: Song) = "https://i.ytimg.com/vi/${s.id}/hqdefault.jpg"

    private fun audioUrl(s: Song, mime: String) =
        "https://www.youtube.com/videoplayback?id=${s.id}&mime=" + URLEncoder.encode("audio/$mime", "UTF-8")

    private fun item(s: Song) = JSONObject().put("id", s.id).put("title", s.title).put("uploader", s.artist + " - Topic")
        .put("thumb", thumb(s)).put("duration", s.dur).put("type", "VIDEO_STREAM")

    private fun stream(s: Song, format: String, bitrate: Int) = JSONObject().put("format", format).put("bitrate", bitrate)
        .put("delivery", "PROGRESSIVE_HTTP").put("url", audioUrl(s, if (format == "m4a") "mp4" else format))

    /**
     * A real WEB_REMIX answer holds more shelves and fields. This one is a single shelf whose
     * second column gives the artist and the duration as m:ss, so 185 s shows as 3:05.
     */
    private fun musicSearch(query: String): String {
        fun col(vararg runs: String) = JSONObject().put("musicResponsiveListItemFlexColumnRenderer",
            JSONObject().put("text", JSONObject().put("runs", JSONArray(runs.map { JSONObject().put("text", it) }))))
        val rows = JSONArray(find(query).map { s ->
            JSONObject().put("musicResponsiveListItemRenderer", JSONObject()
                .put("playlistItemData", JSONObject().put("videoId", s.id))
                .put("flexColumns", JSONArray().put(col(s.title)).put(col(s.artist, " • ", "%d:%02d".format(s.dur / 60, s.dur % 60))))
                .put("thumbnail", JSONObject("""{"musicThumbnailRenderer":{"thumbnail":{"thumbnails":[{"url":"${thumb(s)}"}]}}}""")))
        })
        return """{"contents":{"tabbedSearchResultsRenderer":{"tabs":[{"tabRenderer":{"content":{"sectionListRenderer":
            {"contents":[{"musicShelfRenderer":{"contents":$rows}}]}}}}]}}}"""
    }

    private fun player(id: String): JSONObject {
        val s = songs.find { it.id == id } ?: return JSONObject().put("playabilityStatus",
            JSONObject().put("status", "ERROR").put("reason", "Video unavailable"))
        // Only two audio formats with plain URLs, whereas YouTube's adaptiveFormats also list
        // video formats.
        fun f(mime: String, bitrate: Int) = JSONObject().put("mimeType", "audio/$mime; codecs=\"x\"")
            .put("bitrate", bitrate).put("url", audioUrl(s, mime))
        return JSONObject().put("playabilityStatus", JSONObject().put("status", "OK")).put("streamingData",
            JSONObject().put("adaptiveFormats", JSONArray().put(f("webm", 160000)).put(f("mp4", 128000))))
    }

    private fun lyrics(s: Song) = JSONObject().put("trackName", s.title).put("artistName", s.artist).put("duration", s.dur)
        .put("syncedLyrics", s.synced ?: JSONObject.NULL).put("plainLyrics", s.plain ?: JSONObject.NULL)

    /** Four seconds of a 16-bit mono 8 kHz sine tone whose pitch comes from the song. */
    private fun wav(s: Song): Buffer {
        // 32000 samples at 8 kHz last four seconds. The pitch is 220 Hz plus the low byte of the
        // id's hash, so between 220 and 475 Hz.
        val n = 32000; val hz = 220 + (s.id.hashCode() and 0xff)
        val b = Buffer().writeUtf8("RIFF").writeIntLe(36 + n * 2).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1)
            .writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(n * 2)
        for (i in 0 until n) b.writeShortLe((Math.sin(2 * Math.PI * hz * i / 8000) * 8000).toInt())
        return b
    }
}
