/*
 * Exposes the shared player through one media session, built when the service is created and
 * released on destroy, and returned to every controller.
 */
package app.ytm

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlayService : MediaSessionService() {
    private var session: MediaSession? = null
    override fun onCreate() { super.onCreate(); session = MediaSession.Builder(this, App.player).build() }
    override fun onDestroy() { session?.release(); session = null; super.onDestroy() }
    override fun onGetSession(c: MediaSession.ControllerInfo) = session
}
