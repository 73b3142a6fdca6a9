/*
 * Keeps the play queue and drives the shared player from it, with all state changed on the main
 * thread. play resolves a track's source on a background pool, then posts back to load and start
 * it. Every play call bumps gen, and posted work that holds an older value is dropped, so late
 * results can't override a newer choice. Track end, skips and failures all go through next, which
 * applies shuffle and repeat. Each change is reported through onChange.
 */
package app.ytm

import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.util.concurrent.Executors

object Ctl {
    val queue = mutableListOf<Track>()
    var index = -1
    var shuffle = false
    var repeat = 0 // 0 off, 1 all, 2 one
    var loading = false
    var err = ""
    var onChange: () -> Unit = {}
    val cur: Track? get() = queue.getOrNull(index)
    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private var gen = 0

    fun init() {
        App.player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(st: Int) {
                // Only this automatic advance passes auto=true, so repeat-one replays here but not
                // on a manual Next.
                if (st == Player.STATE_ENDED) next(true)
                onChange()
            }
            override fun onIsPlayingChanged(p: Boolean) = onChange()
        })
    }

    fun playList(l: List<Track>, start: Int) { queue.clear(); queue.addAll(l); play(start) }

    fun add(t: Track, next: Boolean) {
        if (queue.isEmpty()) { playList(listOf(t), 0); return }
        if (next) queue.add(index + 1, t) else queue.add(t); onChange()
    }

    fun play(i: Int) {
        if (i !in queue.indices) return
        index = i; val t = queue[i]; val g = ++gen
        loading = true; onChange()
        // Pausing first silences the old track while the new source is resolved.
        main.post { App.player.pause() }
        io.execute {
            try {
                val local = Repo.localFile(t)
                // A local file is preferred over a streamed URL.
                val src = local?.let { android.net.Uri.fromFile(it).toString() } ?: Repo.streamUrl(t)
                main.post {
                    if (g != gen) return@post
                    val m = MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist)
                        .setArtworkUri(android.net.Uri.parse(t.thumb)).build()
                    App.player.setMediaItem(MediaItem.Builder().setUri(src).setMediaMetadata(m).build())
                    App.player.prepare(); App.player.play()
                    loading = false; Repo.addHistory(t); onChange()
                    // With 10 tracks, related ones are fetched once index is 8 or 9, so playback
                    // can continue.
                    if (index >= queue.size - 2) fillRelated(t, g)
                }
            } catch (e: Exception) {
                main.post {
                    loading = false; err = e.message ?: "error"; onChange()
                    // Skip only if no newer play() has started meanwhile; auto=false so repeat-one
                    // moves on instead of retrying the failed track.
                    if (g == gen) next()
                }
            }
        }
    }

    private fun fillRelated(t: Track, g: Int) = io.execute {
        val more = runCatching { Repo.related(t) }.getOrElse { emptyList() }
        main.post {
            if (g != gen) return@post
            val have = queue.map { it.url }.toSet()
            // Tracks already queued, matched by url, are skipped, and at most 15 are added.
            queue.addAll(more.filter { it.url !in have }.take(15)); onChange()
        }
    }

    fun next(auto: Boolean = false) {
        if (queue.isEmpty()) return
        if (auto && repeat == 2) { play(index); return }
        // Shuffle picks any index but the current one, so with 5 tracks at index 2 it draws from
        // 0, 1, 3 and 4.
        val n = if (shuffle && queue.size > 1) (queue.indices - index).random() else index + 1
        // Past the end, repeat-all wraps to 0; otherwise nothing more plays.
        if (n >= queue.size) { if (repeat == 1) play(0); return }
        play(n)
    }

    fun prev() {
        if (App.player.currentPosition > 3000) { App.player.seekTo(0); return }
        if (index != 0) play(index - 1) else App.player.seekTo(0)
    }

    /**
     * An idle player, as after a failed load, reloads the current track rather than resuming
     * nothing.
     */
    fun toggle() {
        val p = App.player
        if (p.isPlaying) p.pause()
        else if (p.playbackState == Player.STATE_IDLE && cur != null) play(index)
        else p.play()
    }
}
