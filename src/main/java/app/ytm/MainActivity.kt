/*
 * Holds the app's colours and its single activity, which builds every view in code and rebuilds
 * the body each time a tab is shown. Slow Repo calls go through bg, which delivers a Result on the
 * main thread. Ctl's onChange points at refresh, so queue and player changes redraw the bar and
 * the list tabs. On the Lyrics tab a ticker recolours the current line every 300 ms.
 */
package app.ytm

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors

/**
 * Packed ARGB values; toInt keeps the bit pattern, so alpha FF yields negative ints.
 */
const val BG = 0xFF0F0F0F.toInt()
const val CARD = 0xFF1C1C1C.toInt()
const val DIM = 0xFFAAAAAA.toInt()
const val RED = 0xFFFF4E45.toInt()

/**
 * The one screen, built in code: tabs over a scrolling body, and a now-playing bar. Repo's network
 * and disk work runs on io; results come back on the main thread.
 */
class MainActivity : Activity() {
    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var controller: ListenableFuture<MediaController>
    private lateinit var body: LinearLayout
    private lateinit var now: TextView
    private lateinit var bar: LinearLayout
    // Async callbacks compare this to their own tab so they don't draw into a tab the user has
    // left.
    private var tab = ""
    // Pairs of start time in milliseconds and text; it is null until a Lyrics fetch returns, and
    // mark colours nothing while it is null.
    private var lyricLines: List<Pair<Long, String>>? = null
    private var lyricRows: LinearLayout? = null
    private var offText: TextView? = null
    // Reschedules itself only while Lyrics is shown, and show removes pending runs on every tab
    // change.
    private val ticker = object : Runnable {
        override fun run() { mark(); if (tab == "Lyrics") main.postDelayed(this, 300) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Connecting a controller makes Android start PlayService and publish its session.
        controller = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlayService::class.java))).buildAsync()
        val tabs = LinearLayout(this)
        listOf("Home", "Search", "Liked", "History", "Downloads", "Queue").forEach { t -> tabs.addView(button(t) { show(t) }) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        now = text("", 15f, Color.WHITE)
        bar = LinearLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(BG)
            addView(HorizontalScrollView(context).apply { addView(tabs) })
            // Height 0 with weight 1 gives the scrolling body all the space between the tab strip
            // and the bar.
            addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; setBackgroundColor(CARD)
                addView(now); addView(HorizontalScrollView(context).apply { addView(bar) })
            })
        })
        // Ctl holds a single callback, so this replaces any earlier one.
        Ctl.onChange = { refresh() }
        refresh(); show("Home")
    }

    override fun onDestroy() {
        MediaController.releaseFuture(controller); main.removeCallbacks(ticker); super.onDestroy()
    }

    // Errors are captured in the Result instead of being thrown on the pool thread, and results
    // that arrive after the activity is destroyed are dropped.
    private fun <T> bg(work: () -> T, done: (Result<T>) -> Unit) =
        io.execute { val r = runCatching(work); main.post { if (!isDestroyed) done(r) } }

    private fun text(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); setPadding(16, 8, 16, 8)
    }

    /** A button whose text is red while its state is on. */
    private fun button(label: String, on: Boolean = false, click: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; setTextColor(if (on) RED else Color.WHITE); setBackgroundColor(CARD)
        setOnClickListener { click() }
    }

    private fun show(t: String) {
        // Clearing lyricLines and the ticker keeps lyric colouring away from the rows of a new
        // tab.
        tab = t; body.removeAllViews(); lyricLines = null; main.removeCallbacks(ticker)
        when (t) {
            "Home" -> bg({ Repo.home() }) { r ->
                if (tab == t) r.getOrThrow().forEach { (title, l) ->
                    body.addView(text(title, 20f, RED))
                    if (l.isEmpty()) body.addView(text(Repo.homeErr, 13f, DIM))
                    tracks(l, body)
                }
            }
            "Search" -> {
                val q = EditText(this).apply { hint = "Search"; setSingleLine(); setTextColor(Color.WHITE); setHintTextColor(DIM) }
                val out = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                body.addView(q); body.addView(button("Go") {
                    out.removeAllViews(); out.addView(text("Searching…", 14f, DIM))
                    bg({ Repo.search(q.text.toString()) }) { r ->
                        out.removeAllViews()
                        r.onSuccess { tracks(it, out) }.onFailure { out.addView(text(Repo.diag, 13f, RED)) }
                    }
                }); body.addView(out)
            }
            "Liked" -> tracks(Repo.liked(), body)
            "History" -> tracks(Repo.history(), body)
            "Downloads" -> tracks(Repo.downloads(), body, true)
            "Queue" -> Ctl.queue.forEachIndexed { i, tr -> body.addView(row(tr, i == Ctl.index, { Ctl.play(i) }) { menu(tr) }) }
            "Lyrics" -> lyrics()
        }
    }

    private fun tracks(l: List<Track>, into: LinearLayout, downloads: Boolean = false) =
        l.forEachIndexed { i, t -> into.addView(row(t, false, { Ctl.playList(l, i) }) { menu(t, downloads) }) }

    private fun row(t: Track, current: Boolean, click: () -> Unit, hold: () -> Unit) =
        text(t.title + "\n" + t.artist + " · " + "%d:%02d".format(t.dur / 60, t.dur % 60), 16f, if (current) RED else Color.WHITE).apply {
            setOnClickListener { click() }
            setOnLongClickListener { hold(); true }
        }

    private fun menu(t: Track, downloads: Boolean = false) {
        // The dialog reports a position, so the when below depends on this order.
        val items = arrayOf("Play next", "Add to queue", if (Repo.isLiked(t)) "Unlike" else "Like", if (downloads) "Delete" else "Download")
        AlertDialog.Builder(this).setTitle(t.title).setItems(items) { _, w ->
            when (w) {
                0 -> Ctl.add(t, true)
                1 -> Ctl.add(t, false)
                2 -> Repo.toggleLike(t)
                // A download runs in the background and reports with a toast and a second refresh
                // once it ends.
                3 -> if (downloads) Repo.deleteDownload(t) else bg({ Repo.download(t) }) { r ->
                    Toast.makeText(this, r.exceptionOrNull()?.let { "Download failed: " + it.message } ?: "Downloaded", Toast.LENGTH_LONG).show()
                    refresh()
                }
            }
            // This refresh runs as soon as an item is picked, before any download finishes.
            refresh()
        }.show()
    }

    /** Shows Ctl's state in the bar, and redraws a tab whose list it may have changed. */
    private fun refresh() {
        val t = Ctl.cur
        now.text = (if (t == null) "Nothing playing" else t.title + " — " + t.artist) +
            (if (Ctl.loading) "\nLoading…" else "") + (if (Ctl.err.isNotEmpty()) "\n" + Ctl.err else "")
        bar.removeAllViews()
        bar.addView(button("Prev") { Ctl.prev() })
        bar.addView(button(if (App.player.isPlaying) "Pause" else "Play", App.player.isPlaying) { Ctl.toggle() })
        bar.addView(button("Next") { Ctl.next() })
        bar.addView(button("Shuffle " + if (Ctl.shuffle) "on" else "off", Ctl.shuffle) { Ctl.shuffle = !Ctl.shuffle; refresh() })
        // Cycles off, all, one: (2 + 1) % 3 wraps back to 0.
        bar.addView(button("Repeat " + listOf("off", "all", "one")[Ctl.repeat], Ctl.repeat > 0) { Ctl.repeat = (Ctl.repeat + 1) % 3; refresh() })
        if (t != null) {
            val liked = Repo.isLiked(t)
            bar.addView(button(if (liked) "Unlike" else "Like", liked) { Repo.toggleLike(t); refresh() })
            bar.addView(button("Lyrics", tab == "Lyrics") { show("Lyrics") })
        }
        // Only these tabs are rebuilt, because redrawing Home would refetch it and redrawing
        // Search would clear its results.
        if (tab in listOf("Liked", "History", "Downloads", "Queue")) show(tab)
    }

    private fun lyrics() {
        val t = Ctl.cur ?: return run { body.addView(text("No lyrics", 16f, DIM)) }
        offText = text("", 14f, DIM)
        body.addView(LinearLayout(this).apply {
            // Each press shifts the offset by 500 ms and repaints at once, even before lines have
            // loaded.
            addView(button("−") { Repo.lyricsOffset -= 500; mark() }); addView(offText); addView(button("+") { Repo.lyricsOffset += 500; mark() })
        })
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(rows); lyricRows = rows; mark()
        bg({ Repo.lyrics(t) }) { r ->
            if (tab != "Lyrics" || lyricRows !== rows) return@bg
            val l = r.getOrNull()
            if (l == null) rows.addView(text("No lyrics", 16f, DIM)) else l.forEach { rows.addView(text(it.second, 16f, DIM)) }
            // The ticker starts only once lines are set, and it keeps going while the tab stays
            // open.
            lyricLines = l; ticker.run()
        }
    }

    /** Marks the synced line at the player's position plus the offset, and shows the offset. */
    private fun mark() {
        offText?.text = "Offset " + Repo.lyricsOffset + " ms"
        val l = lyricLines ?: return
        // When the first timestamp is -1, no row is marked.
        if (l.firstOrNull()?.first == -1L) return
        val pos = App.player.currentPosition + Repo.lyricsOffset
        // The last line starting at or before pos is current: with lines at 0, 5000 and 9000 ms
        // and pos 6200, index 1 turns red, and before the first line cur is -1 so none does.
        val cur = l.indexOfLast { it.first <= pos }
        for (i in l.indices) (lyricRows?.getChildAt(i) as? TextView)?.setTextColor(if (i == cur) RED else DIM)
    }
}
