/*
 * Calls Repo directly against the stub servers. Search and stream lookup try route A and then
 * route B, and when both fail, Repo.diag or the exception message carries both errors, each
 * labelled A or B. The tests also cover related tracks, downloads kept as files, lyrics from
 * LRCLIB, and Dl's handling of HTTP 429.
 */
package app.ytm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import stub.YtServer

/** Repo against the stand-ins, as the app joins them. */
class RepoTest : Base() {
    private val top = Track("https://www.youtube.com/watch?v=tophits0001", "Top Hits Anthem", "Nova", "", 185)

    @Test fun searchFallsBackFromInnertubeToNewPipe() {
        val a = Repo.search("chill mix")
        assertEquals(listOf("Chill Mix Waves"), a.map { it.title })
        // The InnerTube answer gives the duration only as text, 4:00, and Repo turns it into 240
        // seconds.
        assertEquals(240L, a[0].dur)
        YtServer.fail["/youtubei/v1/search"] = 500
        val b = Repo.search("chill mix")
        assertEquals("Lo Shore", b[0].artist)
        // B answers when A fails, and a search that succeeds this way leaves diag empty.
        assertEquals("", Repo.diag)
        YtServer.fail["/results"] = 503
        runCatching { Repo.search("chill mix") }
        assertTrue(Repo.diag, Repo.diag.startsWith("A: Exception: HTTP 500") && "\nB: IOException: HTTP 503" in Repo.diag)
        YtServer.fail.clear()
        // When neither route finds a match, the exception's message joins the two empty results
        // with a newline.
        assertEquals("A: empty\nB: empty", runCatching { Repo.search("zzz") }.exceptionOrNull()!!.message)
    }

    @Test fun streamUrlFallsBackToPlayerPreferringMp4() {
        // /watch offers webm at 160000 and m4a at 128000. The mp4 URL is chosen despite its lower
        // bitrate, and this route leaves streamUa null.
        assertTrue(Repo.streamUrl(top).endsWith("mime=audio%2Fmp4"))
        assertNull(Repo.streamUa)
        YtServer.fail["/watch"] = 500
        assertTrue(Repo.streamUrl(top).endsWith("mime=audio%2Fmp4"))
        // With /watch down, the InnerTube player route answers and sets streamUa.
        assertTrue(Repo.streamUa!!.startsWith("com.google.android.apps.youtube.vr"))
        val e = runCatching { Repo.streamUrl(top.copy(url = "https://www.youtube.com/watch?v=missing0000")) }.exceptionOrNull()!!
        // An unknown video fails both routes: A with the 500 from /watch, B with the player's
        // status and reason.
        assertTrue(e.message, e.message!!.startsWith("A: IOException: HTTP 500") && e.message!!.endsWith("B: IOS: ERROR Video unavailable"))
    }

    @Test fun relatedSkipsTheTrackItself() {
        val r = Repo.related(top)
        // The /watch page lists the other four catalogue songs as related.
        assertEquals(4, r.size)
        assertTrue(r.none { it.url == top.url })
    }

    @Test fun downloadListsAndDeletes() {
        Repo.download(top)
        // The file is named after the video id and takes the m4a suffix.
        assertEquals("tophits0001.m4a", Repo.localFile(top)!!.name)
        assertEquals(listOf(top), Repo.downloads())
        Repo.deleteDownload(top)
        assertNull(Repo.localFile(top))
        assertEquals(emptyList<Track>(), Repo.downloads())
    }

    @Test fun lyricsSyncedPlainAndNone() {
        // Synced lyrics become pairs of milliseconds and text, so [00:00.50] gives 500. Plain
        // lyrics get -1 for every line.
        assertEquals(500L to "First line", Repo.lyrics(top)!![0])
        assertEquals(listOf(-1L to "Slow tide", -1L to "Quiet shore"),
            Repo.lyrics(Track("u", "Chill Mix Waves", "Lo Shore", "", 240)))
        // No exact match: the fuzzy search still finds it.
        assertEquals(3, Repo.lyrics(top.copy(dur = 100))!!.size)
        // This song has neither synced nor plain lyrics, so the result is null.
        assertNull(Repo.lyrics(Track("u", "نجوم عربية جديدة", "فرقة الشرق", "", 199)))
    }

    @Test fun dlTurns429IntoReCaptcha() {
        YtServer.fail["/results"] = 429
        // On a 429, Dl throws ReCaptchaException instead of returning the response.
        val e = runCatching { Dl().execute(Request("GET", "https://www.youtube.com/results?search_query=x", emptyMap(), null)) }
        assertTrue(e.exceptionOrNull() is ReCaptchaException)
    }
}
