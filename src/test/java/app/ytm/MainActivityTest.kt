/*
 * Each test covers one behaviour: it calls launch, drives MainActivity by tapping views found by
 * their text, and waits with until on state in Ctl, Repo or App.player. The stub servers answer
 * every request, and a test makes an endpoint fail by putting its path into YtServer.fail.
 * Base.find and Base.screen read the view tree's TextViews. menu opens a row's long-press dialog
 * and picks an item by its text. A RED text colour marks the active button, the current queue
 * entry or the current lyric line.
 */
package app.ytm

import android.content.ComponentName
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.YtServer

/** One test a job: MainActivity driven as a user would, against the stand-ins. */
class MainActivityTest : Base() {
    /**
     * top is the catalogue's tophits0001, whose 185 seconds a row shows as 3:05. chill copies
     * every field but the URL, so its title is still Top Hits Anthem and only the URL tells the
     * two apart.
     */
    private val top = Track("https://www.youtube.com/watch?v=tophits0001", "Top Hits Anthem", "Nova", "", 185)
    private val chill = top.copy(url = "https://www.youtube.com/watch?v=chillmix001")

    /**
     * find first waits until some TextView's text starts with s. It prefers an exact match and
     * otherwise takes the first prefix match, so a shorter label can pick a longer row.
     */
    private fun click(s: String) = find(s).performClick()
    /**
     * Rows are matched by their title plus a newline, so that a button with the same text is not
     * picked. The item is picked by its text in the dialog's adapter, and first throws
     * NoSuchElementException when no item matches.
     */
    private fun menu(row: String, item: String) {
        find("$row\n").performLongClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(d).clickOnItem((0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it) == item })
    }

    @Test fun startPublishesPlayServiceSession() {
        launch()
        // singleOrNull gives null for zero sessions or several, so the test passes only when
        // exactly one session exists and MainActivity's controller has connected to it through the
        // binding that launch set up.
        until { svc.get().sessions.singleOrNull()?.connectedControllers?.isNotEmpty() == true }
    }

    @Test fun homeShowsRowsOrTheError() {
        // Both search routes fail before launch: A is the InnerTube search and B is NewPipe's
        // /results. Home then shows both errors, in the same A/B form as Repo.diag.
        YtServer.fail["/youtubei/v1/search"] = 500; YtServer.fail["/results"] = 500
        launch()
        until { "A: Exception: HTTP 500" in screen() && "B: IOException: HTTP 500" in screen() }
        YtServer.fail.clear()
        // With the failures cleared, tapping Home loads it again, and a row shows its title, then
        // its artist and the duration 3:05.
        click("Home")
        find("Top Hits Anthem\nNova · 3:05")
        assertTrue(listOf("Quick picks", "Trending now", "Chill", "Arabic hits", "Workout", "نجوم عربية").all { it in screen() })
    }

    @Test fun searchThenTapPlaysAndGoesIntoHistory() {
        launch(); click("Search")
        val q = views().filterIsInstance<EditText>().single()
        // No catalogue word matches zzz, so both routes come back empty and the screen shows the
        // two results joined by a newline.
        q.setText("zzz"); click("Go")
        find("A: empty\nB: empty")
        q.setText("workout music"); click("Go"); click("Workout Power")
        // Loading… shows as soon as the track is tapped. The track enters history only later, so
        // the test waits for that before it opens History.
        assertTrue("Loading…" in screen())
        until { Repo.history().any { it.title == "Workout Power" } }
        click("History"); find("Workout Power\n")
    }

    @Test fun failedTrackShowsTheErrorAndSkips() {
        launch()
        // The first URL has no catalogue song, so /watch answers 404. Ctl shows that error as A
        // and moves on, which is why top is the last entry in history.
        Ctl.playList(listOf(top.copy(url = "https://www.youtube.com/watch?v=missing0000"), top), 0)
        until { Repo.history().isNotEmpty() }
        assertEquals(top.url, Repo.history().last().url)
        assertTrue("A: IOException: HTTP 404" in screen())
    }

    @Test fun barControlsShowTheirState() {
        launch()
        Ctl.playList(listOf(top, chill), 0)
        // Next and Prev move Ctl.index between 0 and 1 of the two-track queue.
        click("Next"); assertEquals(1, Ctl.index)
        click("Prev"); assertEquals(0, Ctl.index)
        // The shuffle and repeat labels show the current state. Repeat goes from off to all to
        // one, and repeat one is Ctl.repeat 2.
        click("Shuffle off"); assertTrue(Ctl.shuffle); assertEquals(RED, find("Shuffle on").currentTextColor)
        click("Repeat off"); click("Repeat all"); assertEquals(2, Ctl.repeat); assertEquals(RED, find("Repeat one").currentTextColor)
        // Pressed while the track plays, the button pauses it; pressed again, it plays.
        var paused = false
        // The listener pauses from inside the first onIsPlayingChanged(true), then records whether
        // playWhenReady dropped. Once paused is set, later callbacks do nothing.
        App.player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(p: Boolean) { if (p && !paused) { click("Pause"); paused = !App.player.playWhenReady } }
        })
        until(clock = true) { paused }
        // Play is the label the same button shows while paused.
        click("Play"); assertTrue(App.player.playWhenReady)
    }

    @Test fun trackEndAdvances() {
        launch(); Ctl.playList(listOf(top, chill), 0)
        // With repeat off, top ends and chill follows, and history then holds chill's URL. The
        // clock has to be stepped so that the player's thread plays the WAV to its end.
        until(clock = true) { Repo.history().any { it.url == chill.url } }
    }

    @Test fun menuQueuesAndQueueViewPlaysAnEntry() {
        launch(); Ctl.repeat = 2 // the current track stays current when it ends
        // Tapping a Home row plays it and fills the queue with related tracks: the tapped track
        // plus the 4 that Repo.related gives makes 5.
        click("Top Hits Anthem\n")
        until { Ctl.queue.size == 5 } // topped up with the related tracks
        // Play next puts the track right after the current one, at index 1. Add to queue appends
        // it at the end.
        menu("Workout Power", "Play next")
        menu("Chill Mix Waves", "Add to queue")
        assertEquals(listOf("Top Hits Anthem", "Workout Power"), Ctl.queue.take(2).map { it.title })
        assertEquals("Chill Mix Waves", Ctl.queue.last().title)
        click("Queue")
        // In the Queue view the entry now playing is marked RED.
        assertEquals(RED, find("Top Hits Anthem\n").currentTextColor)
        // Tapping an entry plays that index. History lists the newest entry first, so that track
        // comes first.
        click("Workout Power\n"); until { Ctl.index == 1 && !Ctl.loading }
        assertEquals("Workout Power", Repo.history()[0].title)
    }

    @Test fun likesShowNewestFirstAfterRecreate() {
        launch()
        // One like is made through the row menu and one through the bar. After recreate, Liked
        // shows top above chill, with the newest like first.
        menu("Chill Mix Waves", "Like")
        Ctl.playList(listOf(top), 0); click("Like"); assertEquals(RED, find("Unlike").currentTextColor)
        act.recreate(); click("Liked")
        assertTrue(Regex("Top Hits Anthem\n.*\nChill Mix Waves\n", RegexOption.DOT_MATCHES_ALL) in screen())
    }

    @Test fun downloadListPlayFromFileAndDelete() {
        launch()
        // Both stream routes fail, so the first download ends in a failure toast carrying A's
        // error. The second download, after the failures are cleared, succeeds.
        YtServer.fail["/watch"] = 500; YtServer.fail["/youtubei/v1/player"] = 500
        menu("Chill Mix Waves", "Download")
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed: A: IOException") == true }
        YtServer.fail.clear()
        menu("Chill Mix Waves", "Download")
        until { ShadowToast.getTextOfLatestToast() == "Downloaded" }
        click("Downloads"); click("Chill Mix Waves\n")
        // Playing from Downloads uses the saved file, so the media item's URI has the file scheme.
        until { App.player.currentMediaItem?.localConfiguration?.uri?.scheme == "file" }
        menu("Chill Mix Waves", "Delete")
        assertTrue("Chill Mix Waves\n" !in screen() && Repo.downloads().isEmpty())
    }

    @Test fun lyricsMarkTheLineAtPositionPlusOffset() {
        launch(); Ctl.repeat = 2
        Ctl.playList(listOf(top), 0)
        click("Lyrics"); find("Third line")
        // The position is 1500 ms and one + sets the offset to 500, so the lookup is at 2000 ms,
        // the start of Second line ([00:02.00]).
        App.player.seekTo(1500); click("+")
        assertEquals("Offset 500 ms", find("Offset").text)
        assertEquals(RED, find("Second line").currentTextColor)
        // Each − takes 500 ms off, so the offset goes from 500 to -500. Then 1500 − 500 = 1000 ms,
        // which lies between First line at 500 and Second line at 2000.
        click("−"); click("−")
        assertEquals(-500L, Repo.lyricsOffset)
        assertEquals(RED, find("First line").currentTextColor)
    }

    @Test fun controllerOnTheSessionPausesAndPlaysAppPlayer() {
        launch(); Ctl.repeat = 2
        Ctl.playList(listOf(top), 0); until { !Ctl.loading }
        // Builds a separate MediaController from the PlayService session token. Its pause and play
        // must reach App.player, and the clock is stepped so that the player's thread applies
        // them.
        val f = MediaController.Builder(App.ctx, SessionToken(App.ctx, ComponentName(App.ctx, PlayService::class.java))).buildAsync()
        until { f.isDone }
        f.get().pause(); until(clock = true) { !App.player.playWhenReady }
        f.get().play(); until(clock = true) { App.player.playWhenReady }
        f.get().release()
    }
}
