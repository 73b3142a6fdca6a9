/*
 * Checks that once the app starts, App.ctx is the App, NewPipe's downloader is a Dl, and
 * App.player's application looper is the main looper.
 */
package app.ytm

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.schabi.newpipe.extractor.NewPipe

class AppTest : Base() {
    @Test fun startsFromManifest() {
        assertTrue(App.ctx is App)
        assertTrue(NewPipe.getDownloader() is Dl)
        assertEquals(Looper.getMainLooper(), App.player.applicationLooper)
    }
}
