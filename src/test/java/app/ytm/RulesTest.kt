/*
 * Checks the rules of Ctl's queue and of Repo's stored lists directly, each test starting from the
 * state that Base.reset restores. t builds a track whose title is its id and whose URL carries
 * that id, so catalogue ids such as tophits0001 can be played and any other id fails to load.
 */
package app.ytm

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: Ctl's queue and Repo's stored lists. */
class RulesTest : Base() {
    private fun t(id: String) = Track("https://www.youtube.com/watch?v=$id", id, "a", "", 1)

    @Test fun nextFollowsRepeatAndShuffle() {
        Ctl.queue.addAll(listOf(t("a"), t("b"), t("c"))); Ctl.index = 2
        // At the last index with repeat 0, next stays where it is. Repeat 1 wraps to index 0.
        Ctl.next(); assertEquals(2, Ctl.index)
        Ctl.repeat = 1; Ctl.next(); assertEquals(0, Ctl.index)
        // Under repeat 2, next(true) keeps the index while a plain next() still moves on, here to
        // 1.
        Ctl.repeat = 2; Ctl.next(true); assertEquals(0, Ctl.index)
        Ctl.next(); assertEquals(1, Ctl.index)
        Ctl.shuffle = true
        // With shuffle on, next never lands on the current index again in five tries.
        repeat(5) { val i = Ctl.index; Ctl.next(); assertNotEquals(i, Ctl.index) }
    }

    @Test fun failedLookupUnderRepeatOneSkipsToTheNextTrack() {
        // Under repeat one, a track that fails to load is skipped, not tried again.
        Ctl.repeat = 2; Ctl.playList(listOf(t("missing0001"), t("tophits0001")), 0)
        until { Ctl.index == 1 && !Ctl.loading }
        assertEquals("tophits0001", App.player.currentMediaItem?.mediaMetadata?.title)
    }

    @Test fun addPlaysWhenEmptyElseGoesNextOrLast() {
        // Adding to an empty queue plays the track, so the index becomes 0.
        Ctl.add(t("a"), false); assertEquals(0, Ctl.index)
        // With true the track goes right after the current one, and otherwise at the end, which
        // gives a, c, b.
        Ctl.add(t("b"), false); Ctl.add(t("c"), true)
        assertEquals(listOf("a", "c", "b"), Ctl.queue.map { it.title })
    }

    @Test fun prevRestartsAfterThreeSeconds() {
        Ctl.playList(listOf(t("tophits0001"), t("chillmix001")), 1)
        until { !Ctl.loading }
        App.player.seekTo(3500)
        // At 3.5 s, prev restarts the current track at 0. The second prev, now within 3 s, goes
        // back to index 0.
        Ctl.prev(); assertEquals(1, Ctl.index); assertEquals(0L, App.player.currentPosition)
        Ctl.prev(); assertEquals(0, Ctl.index)
    }

    @Test fun historyIsNewestFirstWithoutDuplicatesAndCapped() {
        (0..100).forEach { Repo.addHistory(t("v$it")) }
        Repo.addHistory(t("v50"))
        val h = Repo.history().map { it.title }
        assertEquals(100, h.size); assertEquals(listOf("v50", "v100"), h.take(2)); assertEquals(1, h.count { it == "v50" })
    }

    @Test fun toggleLikeAddsFirstThenRemoves() {
        // toggleLike gives true when it adds and false when it removes, and the newest like comes
        // first.
        assertTrue(Repo.toggleLike(t("a"))); assertTrue(Repo.toggleLike(t("b")))
        assertEquals(listOf("b", "a"), Repo.liked().map { it.title })
        assertFalse(Repo.toggleLike(t("b"))); assertEquals(listOf("a"), Repo.liked().map { it.title })
    }

    @Test fun localFileSkipsPartsLongerIdsAndEmptyFiles() {
        val d = File(App.ctx.filesDir, "music").apply { mkdirs() }
        // A .part file, a longer id that begins with abc, and an empty .webm are all ignored. Only
        // the non-empty abc.m4a counts.
        File(d, "abc.m4a.part").writeText("x"); File(d, "abcd.m4a").writeText("x"); File(d, "abc.webm").createNewFile()
        assertNull(Repo.localFile(t("abc")))
        File(d, "abc.m4a").writeText("x")
        assertEquals("abc.m4a", Repo.localFile(t("abc"))!!.name)
    }
}
