package app.ytm

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.schabi.newpipe.extractor.NewPipe
import stub.YtServer

/** Base of the tests: the stand-in servers answer the network, App comes from the manifest. */
@RunWith(RobolectricTestRunner::class)
open class Base {
    companion object {
        @JvmStatic @BeforeClass fun server() = YtServer.start()
    }

    @After fun reset() { YtServer.fail.clear(); Ctl.queue.clear(); Ctl.index = -1; Ctl.shuffle = false; Ctl.repeat = 0; Ctl.err = ""; Ctl.onChange = {} }

    /** Runs the main looper until ok holds, while background work goes on. */
    fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(10)
        }
    }
}

class AppTest : Base() {
    @Test fun startsFromManifest() {
        assertTrue(App.ctx is App)
        assertTrue(NewPipe.getDownloader() is Dl)
        assertEquals(Looper.getMainLooper(), App.player.applicationLooper)
    }
}
