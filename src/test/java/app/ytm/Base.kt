package app.ytm

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import stub.YtServer

/** Base of the tests and of Start: the stand-in servers answer the network, App comes from the manifest. */
@RunWith(RobolectricTestRunner::class)
open class Base {
    companion object {
        @JvmStatic @BeforeClass fun server() = YtServer.start()
    }

    lateinit var svc: ServiceController<PlayService>
    lateinit var act: ActivityController<MainActivity>

    /** What Android does: PlayService answers binds, then MainActivity starts. */
    fun launch() {
        svc = Robolectric.buildService(PlayService::class.java).create()
        val cn = ComponentName(App.ctx, PlayService::class.java)
        shadowOf(App.ctx as Application).setComponentNameAndServiceForBindService(cn,
            svc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        act = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun reset() {
        // media3 keeps a static registry of session ids.
        if (::svc.isInitialized) svc.destroy()
        YtServer.fail.clear(); Ctl.queue.clear(); Ctl.index = -1; Ctl.shuffle = false; Ctl.repeat = 0; Ctl.err = ""; Ctl.onChange = {}
    }

    /**
     * Runs the main looper until ok holds, while background work goes on; with clock, the clock
     * too, one step of the player's thread at a time. Robolectric's AudioTrack takes a whole track
     * at once, so a track ends within a few steps: a test that needs it current sets repeat one.
     */
    fun until(clock: Boolean = false, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (clock) { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); shadowOf(App.player.playbackLooper).idle() }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    fun views(v: View = act.get().window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun screen() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    fun find(s: String): TextView {
        until { views().any { it is TextView && it.text.startsWith(s) } }
        val l = views().filterIsInstance<TextView>()
        return l.firstOrNull { it.text.toString() == s } ?: l.first { it.text.startsWith(s) }
    }
}
